package com.google.android.a;

/** Stand-in for the player library's playback parameters (only appears in listener signatures). */
public final class u {
}
