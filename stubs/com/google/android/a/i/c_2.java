package com.google.android.a.i;

/** Stand-in for the player library's track selector; it selects nothing. */
public final class c_2 {
}
