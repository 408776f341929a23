package com.google.android.a;

import com.google.android.a.j.j;

/** Stand-in for the player library's load control; its buffer settings are not used. */
public final class c_2 {
    public c_2(j allocator, int minBufferMs, int maxBufferMs, int playbackBufferMs,
            int rebufferMs, int targetBytes, boolean prioritizeTime) {
    }
}
