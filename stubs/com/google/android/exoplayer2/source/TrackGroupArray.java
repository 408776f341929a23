package com.google.android.exoplayer2.source;

/** Stand-in for the player library's track groups (only appears in listener signatures). */
public final class TrackGroupArray {
}
