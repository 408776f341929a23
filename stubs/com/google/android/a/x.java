package com.google.android.a;

/** Stand-in for the player library's renderer type. */
public interface x {
}
