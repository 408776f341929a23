package com.google.android.a.g;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.a.g_2;
import com.google.android.a.j.o;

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
public final class d_2 {
    public final Handler handler;
    private final o dataSource;
    private final int retries;
    private final Uri uri;
    private final g listener;
    private g_2 player;
    private int failures;
    private final Runnable load = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long durationMs = -9223372036854775807L;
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

    d_2(o dataSource, int retries, Uri uri, Handler handler, g listener) {
        this.dataSource = dataSource;
        this.retries = retries;
        this.uri = uri;
        this.handler = handler;
        this.listener = listener;
    }

    public void prepare(g_2 player) {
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
                return -9223372036854775807L;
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
            listener.a(null, 1, -1, null, 0, null, 0, 0, SystemClock.elapsedRealtime(), 0, 0,
                    (IOException) error, false);
            if (player == null) {
                return;
            }
            if (++failures > retries) {
                player.onSourceError(0, error);
            } else {
                handler.postDelayed(load, 1000);
            }
        } else if (error != null) {
            player.onSourceError(error instanceof UnsupportedAudioFileException ? 1 : 2, error);
        } else {
            player.onSourceReady(durationMs);
        }
    }

    /** Stand-in for the player library's media source factory. */
    public static final class c_2 {
        private final o dataSource;
        private int retries;

        public c_2(o dataSource) {
            this.dataSource = dataSource;
        }

        public c_2 a(int retries) {
            this.retries = retries;
            return this;
        }

        public d_2 a(Uri uri, Handler handler, g listener) {
            return new d_2(dataSource, retries, uri, handler, listener);
        }
    }
}
