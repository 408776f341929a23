package com.google.android.a;

/** Stand-in for the player library's media format (only appears in listener signatures). */
public final class l_2 {
}
