package com.google.android.exoplayer2.audio;

import android.os.Handler;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

/** Stand-in for the player library's audio renderer; it plays nothing. */
public final class MediaCodecAudioRenderer implements Renderer {
    public MediaCodecAudioRenderer(MediaCodecSelector codecSelector, Handler handler,
            Object listener) {
    }
}
