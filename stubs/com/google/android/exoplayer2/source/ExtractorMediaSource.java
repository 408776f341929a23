/*
 * Stands in for the library's media source only as far as learning the stream's duration: it reads
 * the audio header with Java Sound and hands the player either a duration or an error, extracting
 * no samples for renderers to play.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stand-in for the player library's media source: opens one URL over HTTP on a worker thread,
 * retrying failed opens a second apart, and reads the audio header; reports on its handler.
 */
public final class ExtractorMediaSource {
    public final Handler handler;
    private final DefaultHttpDataSourceFactory dataSource;
    private final int retries;
    private final Uri uri;
    private final MediaSourceEventListener listener;
    private ExoPlayer player;
    private int failures;
    private final Runnable load = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long durationMs = C.TIME_UNSET;
                    Exception error = null;
                    try {
                        durationMs = readHeader();
                    } catch (Exception e) {
                        error = e;
                    }
                    final long result = durationMs;
                    final Exception failure = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            done(result, failure);
                        }
                    });
                }
            }).start();
        }
    };

    ExtractorMediaSource(DefaultHttpDataSourceFactory dataSource, int retries, Uri uri,
            Handler handler, MediaSourceEventListener listener) {
        this.dataSource = dataSource;
        this.retries = retries;
        this.uri = uri;
        this.handler = handler;
        this.listener = listener;
    }

    public void prepare(ExoPlayer player) {
        this.player = player;
        load.run();
    }

    /** Later results are ignored; the player removes the handler's callbacks. */
    public void release() {
        player = null;
    }

    /** Duration in ms, or unknown (live) when the reply has no length. */
    private long readHeader() throws IOException, UnsupportedAudioFileException {
        HttpURLConnection connection = dataSource.open(uri);
        try {
            long length = connection.getContentLengthLong();
            AudioInputStream in = AudioSystem.getAudioInputStream(
                    new BufferedInputStream(connection.getInputStream()));
            if (length < 0) {
                return C.TIME_UNSET;
            }
            AudioFormat format = in.getFormat();
            long frames = in.getFrameLength();
            if (frames == AudioSystem.NOT_SPECIFIED) {
                frames = length / format.getFrameSize();
            }
            return (long) (frames * 1000 / format.getFrameRate());
        } finally {
            connection.disconnect();
        }
    }

    private void done(long durationMs, Exception error) {
        if (player == null) {
            return;
        }
        if (error instanceof IOException) {
            // Unlike the library, which fills in the data spec, format and timing of the load,
            // this stub reports only the current time and the error.
            listener.onLoadError(null, 1, -1, null, 0, null, 0, 0, SystemClock.elapsedRealtime(), 0,
                    0, (IOException) error, false);
            if (player == null) {
                return;
            }
            if (++failures > retries) {
                player.onSourceError(ExoPlaybackException.TYPE_SOURCE, error);
            } else {
                handler.postDelayed(load, 1000);
            }
        } else if (error != null) {
            player.onSourceError(error instanceof UnsupportedAudioFileException
                    ? ExoPlaybackException.TYPE_RENDERER : ExoPlaybackException.TYPE_UNEXPECTED,
                    error);
        } else {
            player.onSourceReady(durationMs);
        }
    }

    /** Stand-in for the player library's media source factory. */
    public static final class Factory {
        private final DefaultHttpDataSourceFactory dataSource;
        /**
         * Left at zero unless set, so the first failed open is final here, whereas the library
         * retries by default.
         */
        private int retries;

        public Factory(DefaultHttpDataSourceFactory dataSource) {
            this.dataSource = dataSource;
        }

        public Factory setMinLoadableRetryCount(int retries) {
            this.retries = retries;
            return this;
        }

        public ExtractorMediaSource createMediaSource(Uri uri, Handler handler,
                MediaSourceEventListener listener) {
            return new ExtractorMediaSource(dataSource, retries, uri, handler, listener);
        }
    }
}
