package com.google.android.a.i;

/** Stand-in for the player library's track selections (only appears in listener signatures). */
public final class g {
}
