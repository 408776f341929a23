package com.google.android.exoplayer2;

/** Stand-in for the player library's playback error. */
public final class ExoPlaybackException extends Exception {
    /** The stream could not be loaded after its retries. */
    public static final int TYPE_SOURCE = 0;
    /** The stream's format can't be read. */
    public static final int TYPE_RENDERER = 1;
    /** Anything unexpected. */
    public static final int TYPE_UNEXPECTED = 2;

    public final int type;

    ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    /** The cause of a TYPE_UNEXPECTED error. */
    public RuntimeException getUnexpectedException() {
        // The type is unchecked here, unlike the real method.
        return (RuntimeException) getCause();
    }
}
