package com.google.android.a;

/** Stand-in for the player library's timeline: empty, or one window that can be sought or not. */
public final class ad {
    private final boolean empty;
    private final boolean seekable;

    ad(boolean empty, boolean seekable) {
        this.empty = empty;
        this.seekable = seekable;
    }

    public boolean a() {
        return empty;
    }

    public void a(int index, b_2 window) {
        window.d = seekable;
    }

    /** Stand-in for the player library's timeline window. */
    public static final class b_2 {
        public boolean d;
    }
}
