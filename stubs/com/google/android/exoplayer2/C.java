package com.google.android.exoplayer2;

/** Stand-in for the player library's constants: those the app uses. */
public final class C {
    /** An unknown time or duration. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    /** The message type that sets a renderer's volume. */
    public static final int MSG_SET_VOLUME = 2;
}
