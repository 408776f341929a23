package com.google.android.a;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.a.g.d_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the player library's player: follows its media source's states; while ready and
 * playing the position follows SystemClock. Plays no sound.
 */
public final class g_2 {
    private static final long UNSET = -9223372036854775807L;

    private final List<v.a_2> listeners = new ArrayList<v.a_2>();
    private d_2 source;
    private Handler handler;
    private boolean playWhenReady;
    private int state = 1;
    private ad timeline = new ad(true, false);
    private long duration = UNSET;
    /** Position at the clock time since. */
    private long position;
    private long since;
    private Object volume;
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            move(playWhenReady, 4);
            position = duration;
            reportState();
        }
    };

    g_2() {
    }

    public void a(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            move(playWhenReady, state);
            reportState();
        }
    }

    public void a(v.a_2 listener) {
        listeners.add(listener);
    }

    public void a(d_2 source, boolean resetPosition, boolean resetState) {
        this.source = source;
        handler = source.handler;
        if (resetPosition) {
            position = 0;
        }
        if (resetState) {
            timeline = new ad(true, false);
            duration = UNSET;
        }
        move(playWhenReady, 2);
        handler.post(new Runnable() {
            @Override
            public void run() {
                reportState();
            }
        });
        source.prepare(this);
    }

    public void e() {
        listeners.clear();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            source.release();
        }
    }

    public Message a(x target) {
        return new Message();
    }

    public void a(long positionMs) {
        position = Math.max(0, duration == UNSET ? positionMs : Math.min(positionMs, duration));
        since = SystemClock.elapsedRealtime();
        scheduleEnd();
        // Index loops end at once if a listener releases the player (which clears the list).
        for (int n = 0; n < listeners.size(); n++) {
            listeners.get(n).b(1);
        }
    }

    public long h() {
        return duration;
    }

    public long i() {
        long now = position;
        if (state == 3 && playWhenReady) {
            now += SystemClock.elapsedRealtime() - since;
        }
        return duration == UNSET ? now : Math.min(now, duration);
    }

    public ad m() {
        return timeline;
    }

    public int g() {
        return 0;
    }

    public int a() {
        return state;
    }

    /** Called by the media source on its handler; durationMs UNSET for a live stream. */
    public void onSourceReady(long durationMs) {
        duration = durationMs;
        timeline = new ad(false, durationMs != UNSET);
        move(playWhenReady, 3);
        for (int n = 0; n < listeners.size(); n++) {
            listeners.get(n).a(timeline, null, 0);
        }
        reportState();
    }

    /** Called by the media source on its handler. */
    public void onSourceError(int type, Exception cause) {
        move(playWhenReady, 1);
        f_2 error = new f_2(type, cause);
        for (int n = 0; n < listeners.size(); n++) {
            listeners.get(n).a(error);
        }
    }

    private void move(boolean playWhenReady, int state) {
        position = i();
        since = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
        this.state = state;
        scheduleEnd();
    }

    private void scheduleEnd() {
        if (handler != null) {
            handler.removeCallbacks(end);
            if (state == 3 && playWhenReady && duration != UNSET) {
                handler.postDelayed(end, duration - position);
            }
        }
    }

    private void reportState() {
        for (int n = 0; n < listeners.size(); n++) {
            listeners.get(n).a(playWhenReady, state);
        }
    }

    /** Stand-in for the player library's message to a renderer; type 2 (volume) is stored. */
    public final class Message {
        private int type;
        private Object payload;

        public Message a(int type) {
            this.type = type;
            return this;
        }

        public Message a(Object payload) {
            this.payload = payload;
            return this;
        }

        public void i() {
            if (type == 2) {
                volume = payload;
            }
        }
    }
}
