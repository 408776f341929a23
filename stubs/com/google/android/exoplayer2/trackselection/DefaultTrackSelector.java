package com.google.android.exoplayer2.trackselection;

/** Stand-in for the player library's track selector; it selects nothing. */
public final class DefaultTrackSelector {
}
