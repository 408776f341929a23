package com.google.android.exoplayer2.mediacodec;

/** Stand-in for the player library's codec selector; only its default instance is used. */
public final class MediaCodecSelector {
    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();
}
