package com.google.android.a.j;

/** Stand-in for the player library's data spec (only appears in listener signatures). */
public final class i {
}
