package com.google.android.exoplayer2;

/** Stand-in for the player library's renderer type. */
public interface Renderer {
}
