package net.landezo.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.android.a.a.k;
import com.google.android.a.ad;
import com.google.android.a.f_2;
import com.google.android.a.g.g;
import com.google.android.a.g.n;
import com.google.android.a.g_2;
import com.google.android.a.h_2;
import com.google.android.a.j.i;
import com.google.android.a.j.j;
import com.google.android.a.j.o;
import com.google.android.a.k.w;
import com.google.android.a.l_2;
import com.google.android.a.u;
import com.google.android.a.v;
import com.google.android.a.x;

import java.io.IOException;

/**
 * Wraps one player instance for a single stream URL; every load or restart rebuilds the player, so
 * only one is held in player at a time.
 */
public class StreamPlayer implements g, v.a_2, PlaybackController {
    private static final String TAG = "ExoPlayerImpl";
    /**
     * Caps both the retry count passed to the media source and the load-error count tolerated
     * before giving up.
     */
    private static final int MAX_ERROR_COUNT = 25;

    public enum StreamType {
        NORMAL,
        HLS
    }

    private String userAgent = "LandeZo";
    private StreamType streamType = StreamType.NORMAL;

    private final Context context;
    private PlaybackListener listener;

    private int errorCount;
    private String url;
    private boolean retried;

    private g_2 player;
    private k audioRenderer;
    /**
     * Reused by isLive to avoid allocating a period object on every query.
     */
    private final ad.b_2 period = new ad.b_2();

    public StreamPlayer(Context context) {
        this.context = context;
    }

    public void setStreamType(StreamType streamType) {
        this.streamType = streamType;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Builds a fresh player and starts preparing it with play-when-ready set, so playback begins
     * as soon as enough data is buffered; resets errorCount to zero.
     */
    private g_2 createPlayer(String url) {
        Log.v(TAG, "_createPlayer: " + url);
        Uri uri = Uri.parse(url);

        // The handler binds callbacks to the calling thread, so this must run on a thread with a
        // Looper.
        Handler handler = new Handler();
        audioRenderer = new k(com.google.android.a.e.c_2.a, handler, null);
        x[] renderers = new x[]{audioRenderer};

        com.google.android.a.i.c_2 trackSelector = new com.google.android.a.i.c_2();
        j loadControl = new j(true, 65536, 0);
        com.google.android.a.c_2 loadControl2 = new com.google.android.a.c_2(loadControl, 15000, 30000,
                2500, 5000, -1, true);
        g_2 player = h_2.a(renderers, trackSelector, loadControl2);

        player.a(true);
        player.a(this);

        String userAgent = w.a(context, this.userAgent);
        o dataSourceFactory = new o(userAgent, null, 8000, 8000, true);
        // The two trailing true flags ask the player to reset position and state, so a rebuilt
        // player never resumes an older timeline.
        player.a(new com.google.android.a.g.d_2.c_2(dataSourceFactory).a(MAX_ERROR_COUNT).a(uri, handler, this), true, true);
        errorCount = 0;
        return player;
    }

    @Override
    public void loadStream(String url) {
        // Releases any current player first so two players never play at once.
        stop();
        this.url = url;
        retried = false;
        player = createPlayer(this.url);
    }

    @Override
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void play() {
        // A player whose timeline says live only needs unpausing; otherwise the stream is rebuilt
        // from the stored URL, and nothing happens if no URL was ever loaded.
        if (player != null && isLive()) {
            player.a(true);
        } else {
            if (!TextUtils.isEmpty(url)) {
                stop();
                retried = false;
                player = createPlayer(url);
            }
        }
    }

    @Override
    public void pause() {
        if (player != null) {
            // Non-live streams are released rather than paused, and the listener sees STOPPED with
            // zero position and duration.
            if (isLive()) {
                player.a(false);
            } else {
                stop();
                if (null != listener) {
                    listener.onStateChanged(PlaybackState.STOPPED, 0, 0);
                }
            }
        }
    }

    @Override
    public void stop() {
        if (player != null) {
            // Releases the player; clearing the field makes every other method treat the player as
            // absent.
            player.e();
            player = null;
        }
    }

    @Override
    public void setVolume(float volume) {
        if (player != null) {
            // Sends the volume as message type 2 to the audio renderer; it has no effect once the
            // player is released.
            player.a(audioRenderer).a(2).a(volume).i();
        }
    }

    @Override
    public void seekTo(int milliseconds) {
        if (player != null) {
            // Seeking is only passed on when isLive reports true.
            if (isLive()) {
                player.a(milliseconds);
            }
        }
    }

    /**
     * Returns null when the stream is not live or its duration is unknown; callers must check for
     * null. The from argument is not used. Requires a non-null player.
     */
    private Pair<Long, Long> getPositionAndDuration(String from) {
        boolean live = isLive();
        long duration = player.h();
        // -9223372036854775807L marks an unknown duration
        if (live && duration != -9223372036854775807L) {
            return Pair.create(player.i(), duration);
        }
        return null;
    }

    private boolean isLive() {
        ad timeline = player.m();
        boolean live = false;
        if (!timeline.a()) {
            // Reads the flag from the period at the current period index; an empty timeline counts
            // as not live.
            timeline.a(player.g(), period);
            live = period.d;
        }
        return live;
    }

    @Override
    public void a(int trackType, l_2 trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
    }

    @Override
    public void a(n trackGroups, com.google.android.a.i.g trackSelections) {
    }

    @Override
    public void a(ad timeline, Object manifest, int reason) {
        if (null != listener && null != player) {
            Pair<Long, Long> positionAndDuration = getPositionAndDuration("onTimelineChanged");
            if (positionAndDuration != null) {
                listener.onProgress(positionAndDuration.first, positionAndDuration.second);
            }
        }
    }

    @Override
    public void c(boolean playing) {
    }

    @Override
    public void a(f_2 ex) {
        Log.v(TAG, "onPlayerError: " + ex);
        // Only errors of type 2 get one rebuild per load; retried stays set until loadStream or
        // play resets it, so a second such error reports ERROR.
        boolean shouldRetry = ex.a == 2 && player != null && !retried;

        if (shouldRetry) {
            Log.e(TAG, "onPlayerError: retry", ex.a());
            if (null != listener) {
                listener.onRetry(errorCount);
            }
            stop();
            // Set before rebuilding so an error raised by the new player is not retried again.
            retried = true;
            player = createPlayer(url);
        } else {
            if (null != listener) {
                listener.onStateChanged(PlaybackState.ERROR, 0, 0);
            }
        }
    }

    @Override
    public void a(boolean playWhenReady, int playbackState) {
        Log.v(TAG, "onPlayerStateChanged: " + playWhenReady + " / " + playbackState);


        long position = 0;
        long duration = 0;
        if (null != listener && null != player) {
            Pair<Long, Long> positionAndDuration = getPositionAndDuration("onPlayerStateChanged " + playbackState);
            if (positionAndDuration != null) {
                position = positionAndDuration.first;
                duration = positionAndDuration.second;
            }
        }

        // Any state with playWhenReady false is reported as PAUSED, whatever playbackState is.
        if (!playWhenReady) {
            if (null != listener) {
                listener.onStateChanged(PlaybackState.PAUSED, position, duration);
            }
        } else {
            switch (playbackState) {
                // Playback has ended. The player can be re-prepared to restart playback
                case 4:
                    if (null != listener) {
                        listener.onStateChanged(PlaybackState.ENDED, position, duration);
                    }
                    break;
                // Player is able to immediately play at it's current position
                case 3:
                    // Player does not have enough buffered data to play from its current position and must buffer before becoming ready
                case 2:
                    // States 3 and 2 share this branch; 2 reports LOADING and 3 reports PLAYING.
                    if (playbackState == 2) {
                        if (null != listener) {
                            listener.onStateChanged(PlaybackState.LOADING, position, duration);
                        }
                    } else {
                        if (null != listener) {
                            listener.onStateChanged(PlaybackState.PLAYING, position, duration);
                        }
                    }
                    break;
                case 1:
                    break;
            }
        }

        // The error count only survives while buffering, so a run of load errors must happen
        // within one buffering phase to reach the cap.
        if (playbackState != 2) {
            errorCount = 0;
        }
    }

    @Override
    public void b(int reason) {
        if (null != listener && null != player) {
            Pair<Long, Long> positionAndDuration = getPositionAndDuration("onPositionDiscontinuity");
            if (positionAndDuration != null) {
                listener.onProgress(positionAndDuration.first, positionAndDuration.second);
            }
        }
    }

    @Override
    public void a(u u) {
    }

    @Override
    public void g() {
    }

    @Override
    public void a(i dataSpec, int dataType, int trackType, l_2 trackFormat, int trackSelectionReason, Object trackSelectionData, long startTimeMs, long endTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {
        Log.v(TAG, "onLoadError: " + error);

        // Load errors are counted only while the player is in state 2; once the count reaches
        // MAX_ERROR_COUNT (25) the player is released and ERROR is reported, otherwise the
        // listener gets onRetry with the count before it is incremented.
        if (player != null && player.a() == 2) {
            if (errorCount >= MAX_ERROR_COUNT) {
                stop();
                if (null != listener) {
                    listener.onStateChanged(PlaybackState.ERROR, 0, 0);
                }
            } else {
                if (null != listener) {
                    listener.onRetry(errorCount);
                }
                errorCount++;
            }
        }
    }

    @Override
    public void a(i dataSpec, int dataType, int trackType, l_2 trackFormat, int trackSelectionReason, Object trackSelectionData, long startTimeMs, long endTimeMs, long elapsedRealtimeMs) {
    }

    @Override
    public void a(i dataSpec, int dataType, int trackType, l_2 trackFormat, int trackSelectionReason, Object trackSelectionData, long startTimeMs, long endTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
    }

    @Override
    public void b(i dataSpec, int dataType, int trackType, l_2 trackFormat, int trackSelectionReason, Object trackSelectionData, long startTimeMs, long endTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
    }
}
