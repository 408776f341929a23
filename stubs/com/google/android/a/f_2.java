package com.google.android.a;

/** Stand-in for the player library's playback error: type 0 source, 1 format, 2 unexpected. */
public final class f_2 extends Exception {
    public final int a;

    f_2(int type, Throwable cause) {
        super(cause);
        a = type;
    }

    public Throwable a() {
        return getCause();
    }
}
