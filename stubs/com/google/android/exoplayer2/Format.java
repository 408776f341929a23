package com.google.android.exoplayer2;

/** Stand-in for the player library's media format (only appears in listener signatures). */
public final class Format {
}
