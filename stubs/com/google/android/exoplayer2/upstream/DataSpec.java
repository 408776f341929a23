package com.google.android.exoplayer2.upstream;

/** Stand-in for the player library's data spec (only appears in listener signatures). */
public final class DataSpec {
}
