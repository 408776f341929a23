package net.landezo.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

/**
 * Wraps one player instance for a single stream URL; every load or restart rebuilds the player, so
 * only one is held in player at a time.
 */
public class StreamPlayer
        implements MediaSourceEventListener, Player.EventListener, PlaybackController {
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

    private ExoPlayer player;
    private MediaCodecAudioRenderer audioRenderer;
    /**
     * Reused by isSeekable to avoid allocating a window object on every query.
     */
    private final Timeline.Window window = new Timeline.Window();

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
    private ExoPlayer createPlayer(String url) {
        Log.v(TAG, "_createPlayer: " + url);
        Uri uri = Uri.parse(url);

        // The handler binds callbacks to the calling thread, so this must run on a thread with a
        // Looper.
        Handler handler = new Handler();
        audioRenderer = new MediaCodecAudioRenderer(MediaCodecSelector.DEFAULT, handler, null);
        Renderer[] renderers = new Renderer[]{audioRenderer};

        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        DefaultAllocator allocator = new DefaultAllocator(true, 65536, 0);
        DefaultLoadControl loadControl = new DefaultLoadControl(allocator, 15000, 30000,
                2500, 5000, -1, true);
        ExoPlayer player = ExoPlayerFactory.newInstance(renderers, trackSelector, loadControl);

        player.setPlayWhenReady(true);
        player.addListener(this);

        String userAgent = Util.getUserAgent(context, this.userAgent);
        DefaultHttpDataSourceFactory dataSourceFactory =
                new DefaultHttpDataSourceFactory(userAgent, null, 8000, 8000, true);
        // The two trailing true flags ask the player to reset position and state, so a rebuilt
        // player never resumes an older timeline.
        player.prepare(new ExtractorMediaSource.Factory(dataSourceFactory)
                .setMinLoadableRetryCount(MAX_ERROR_COUNT).createMediaSource(uri, handler, this),
                true, true);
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
        // A player whose timeline says seekable only needs unpausing; otherwise the stream is
        // rebuilt from the stored URL, and nothing happens if no URL was ever loaded.
        if (player != null && isSeekable()) {
            player.setPlayWhenReady(true);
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
            // Streams that can't be sought are released rather than paused, and the listener sees
            // STOPPED with zero position and duration.
            if (isSeekable()) {
                player.setPlayWhenReady(false);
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
            player.release();
            player = null;
        }
    }

    @Override
    public void setVolume(float volume) {
        if (player != null) {
            // Sends the volume as a message to the audio renderer; it has no effect once the player
            // is released.
            player.createMessage(audioRenderer).setType(C.MSG_SET_VOLUME).setPayload(volume).send();
        }
    }

    @Override
    public void seekTo(int milliseconds) {
        if (player != null) {
            // Seeking is only passed on when isSeekable reports true.
            if (isSeekable()) {
                player.seekTo(milliseconds);
            }
        }
    }

    /**
     * Returns null when the stream is not seekable or its duration is unknown; callers must check
     * for null. The from argument is not used. Requires a non-null player.
     */
    private Pair<Long, Long> getPositionAndDuration(String from) {
        boolean seekable = isSeekable();
        long duration = player.getDuration();
        if (seekable && duration != C.TIME_UNSET) {
            return Pair.create(player.getCurrentPosition(), duration);
        }
        return null;
    }

    private boolean isSeekable() {
        Timeline timeline = player.getCurrentTimeline();
        boolean seekable = false;
        if (!timeline.isEmpty()) {
            // Reads the flag from the window at the current window index; an empty timeline counts
            // as not seekable.
            timeline.getWindow(player.getCurrentWindowIndex(), window);
            seekable = window.isSeekable;
        }
        return seekable;
    }

    @Override
    public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        if (null != listener && null != player) {
            Pair<Long, Long> positionAndDuration = getPositionAndDuration("onTimelineChanged");
            if (positionAndDuration != null) {
                listener.onProgress(positionAndDuration.first, positionAndDuration.second);
            }
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException ex) {
        Log.v(TAG, "onPlayerError: " + ex);
        // Only unexpected errors get one rebuild per load; retried stays set until loadStream or
        // play resets it, so a second such error reports ERROR.
        boolean shouldRetry = ex.type == ExoPlaybackException.TYPE_UNEXPECTED && player != null
                && !retried;

        if (shouldRetry) {
            Log.e(TAG, "onPlayerError: retry", ex.getUnexpectedException());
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
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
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
                case Player.STATE_ENDED:
                    if (null != listener) {
                        listener.onStateChanged(PlaybackState.ENDED, position, duration);
                    }
                    break;
                // Player is able to immediately play at it's current position
                case Player.STATE_READY:
                    // Player does not have enough buffered data to play from its current position and must buffer before becoming ready
                case Player.STATE_BUFFERING:
                    // Ready and buffering share this branch; buffering reports LOADING and ready
                    // reports PLAYING.
                    if (playbackState == Player.STATE_BUFFERING) {
                        if (null != listener) {
                            listener.onStateChanged(PlaybackState.LOADING, position, duration);
                        }
                    } else {
                        if (null != listener) {
                            listener.onStateChanged(PlaybackState.PLAYING, position, duration);
                        }
                    }
                    break;
                case Player.STATE_IDLE:
                    break;
            }
        }

        // The error count only survives while buffering, so a run of load errors must happen
        // within one buffering phase to reach the cap.
        if (playbackState != Player.STATE_BUFFERING) {
            errorCount = 0;
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        if (null != listener && null != player) {
            Pair<Long, Long> positionAndDuration = getPositionAndDuration("onPositionDiscontinuity");
            if (positionAndDuration != null) {
                listener.onProgress(positionAndDuration.first, positionAndDuration.second);
            }
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long startTimeMs, long endTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {
        Log.v(TAG, "onLoadError: " + error);

        // Load errors are counted only while the player is buffering; once the count reaches
        // MAX_ERROR_COUNT (25) the player is released and ERROR is reported, otherwise the
        // listener gets onRetry with the count before it is incremented.
        if (player != null && player.getPlaybackState() == Player.STATE_BUFFERING) {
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
    public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long startTimeMs, long endTimeMs, long elapsedRealtimeMs) {
    }

    @Override
    public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long startTimeMs, long endTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
    }

    @Override
    public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long startTimeMs, long endTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
    }
}
