package com.google.android.exoplayer2;

/** Stand-in for the player library's timeline: empty, or one window that can be sought or not. */
public final class Timeline {
    private final boolean empty;
    private final boolean seekable;

    Timeline(boolean empty, boolean seekable) {
        this.empty = empty;
        this.seekable = seekable;
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * windowIndex is ignored here and every index gives the one window; the library fills the
     * window at that index.
     */
    public Window getWindow(int windowIndex, Window window) {
        window.isSeekable = seekable;
        return window;
    }

    /** Stand-in for the player library's timeline window. */
    public static final class Window {
        public boolean isSeekable;
    }
}
