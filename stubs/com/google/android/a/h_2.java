package com.google.android.a;

/** Stand-in for the player library's player factory. */
public final class h_2 {
    public static g_2 a(x[] renderers, com.google.android.a.i.c_2 trackSelector, c_2 loadControl) {
        return new g_2();
    }
}
