package com.google.android.a.e;

/** Stand-in for the player library's codec selector; only its default instance is used. */
public final class c_2 {
    public static final c_2 a = new c_2();
}
