package com.google.android.exoplayer2;

/** Stand-in for the player library's playback parameters (only appears in listener signatures). */
public final class PlaybackParameters {
}
