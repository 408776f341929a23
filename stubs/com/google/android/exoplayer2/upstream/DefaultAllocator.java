package com.google.android.exoplayer2.upstream;

/** Stand-in for the player library's buffer allocator; its settings are not used. */
public final class DefaultAllocator {
    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize,
            int initialAllocationCount) {
    }
}
