package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the player library's player: follows its media source's states; while ready and
 * playing the position follows SystemClock. Plays no sound.
 */
public final class ExoPlayer {
    private final List<Player.EventListener> listeners = new ArrayList<Player.EventListener>();
    private ExtractorMediaSource source;
    private Handler handler;
    private boolean playWhenReady;
    private int state = Player.STATE_IDLE;
    private Timeline timeline = new Timeline(true, false);
    private long duration = C.TIME_UNSET;
    /** Position at the clock time since. */
    private long position;
    private long since;
    private Object volume;
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            move(playWhenReady, Player.STATE_ENDED);
            position = duration;
            reportState();
        }
    };

    ExoPlayer() {
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            move(playWhenReady, state);
            reportState();
        }
    }

    /**
     * Unlike the library's player, this one never calls a listener's onTracksChanged,
     * onLoadingChanged or onSeekProcessed.
     */
    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(ExtractorMediaSource source, boolean resetPosition, boolean resetState) {
        this.source = source;
        handler = source.handler;
        if (resetPosition) {
            position = 0;
        }
        if (resetState) {
            timeline = new Timeline(true, false);
            duration = C.TIME_UNSET;
        }
        move(playWhenReady, Player.STATE_BUFFERING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                reportState();
            }
        });
        source.prepare(this);
    }

    public void release() {
        listeners.clear();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            source.release();
        }
    }

    /**
     * The target is ignored: unlike the library, where the message goes to that renderer, a sent
     * volume here only lands in a field of this player.
     */
    public Message createMessage(Renderer target) {
        return new Message();
    }

    public void seekTo(long positionMs) {
        position = Math.max(0,
                duration == C.TIME_UNSET ? positionMs : Math.min(positionMs, duration));
        since = SystemClock.elapsedRealtime();
        scheduleEnd();
        // Index loops end at once if a listener releases the player (which clears the list).
        for (int n = 0; n < listeners.size(); n++) {
            listeners.get(n).onPositionDiscontinuity(1);
        }
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        long now = position;
        if (state == Player.STATE_READY && playWhenReady) {
            now += SystemClock.elapsedRealtime() - since;
        }
        return duration == C.TIME_UNSET ? now : Math.min(now, duration);
    }

    public Timeline getCurrentTimeline() {
        return timeline;
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public int getPlaybackState() {
        return state;
    }

    /** Called by the media source on its handler; durationMs TIME_UNSET for a live stream. */
    public void onSourceReady(long durationMs) {
        duration = durationMs;
        timeline = new Timeline(false, durationMs != C.TIME_UNSET);
        move(playWhenReady, Player.STATE_READY);
        for (int n = 0; n < listeners.size(); n++) {
            listeners.get(n).onTimelineChanged(timeline, null, 0);
        }
        reportState();
    }

    /** Called by the media source on its handler. */
    public void onSourceError(int type, Exception cause) {
        move(playWhenReady, Player.STATE_IDLE);
        ExoPlaybackException error = new ExoPlaybackException(type, cause);
        for (int n = 0; n < listeners.size(); n++) {
            listeners.get(n).onPlayerError(error);
        }
    }

    private void move(boolean playWhenReady, int state) {
        position = getCurrentPosition();
        since = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
        this.state = state;
        scheduleEnd();
    }

    private void scheduleEnd() {
        if (handler != null) {
            handler.removeCallbacks(end);
            if (state == Player.STATE_READY && playWhenReady && duration != C.TIME_UNSET) {
                handler.postDelayed(end, duration - position);
            }
        }
    }

    private void reportState() {
        for (int n = 0; n < listeners.size(); n++) {
            listeners.get(n).onPlayerStateChanged(playWhenReady, state);
        }
    }

    /** Stand-in for the player library's message to a renderer; a volume is stored. */
    public final class Message {
        private int type;
        private Object payload;

        public Message setType(int type) {
            this.type = type;
            return this;
        }

        public Message setPayload(Object payload) {
            this.payload = payload;
            return this;
        }

        public void send() {
            if (type == C.MSG_SET_VOLUME) {
                volume = payload;
            }
        }
    }
}
