package com.google.android.exoplayer2.trackselection;

/** Stand-in for the player library's track selections (only appears in listener signatures). */
public final class TrackSelectionArray {
}
