package com.google.android.a.g;

/** Stand-in for the player library's track groups (only appears in listener signatures). */
public final class n {
}
