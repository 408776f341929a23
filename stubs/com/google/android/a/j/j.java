package com.google.android.a.j;

/** Stand-in for the player library's buffer allocator; its settings are not used. */
public final class j {
    public j(boolean trimOnReset, int segmentSize, int initialSegments) {
    }
}
