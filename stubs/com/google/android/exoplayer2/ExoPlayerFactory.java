package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/** Stand-in for the player library's player factory. */
public final class ExoPlayerFactory {
    /**
     * Renderers, selector and load control are ignored.
     */
    public static ExoPlayer newInstance(Renderer[] renderers, DefaultTrackSelector trackSelector,
            DefaultLoadControl loadControl) {
        return new ExoPlayer();
    }
}
