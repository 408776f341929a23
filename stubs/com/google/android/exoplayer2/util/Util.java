package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

/** Stand-in for the player library's utilities: builds a user agent. */
public final class Util {
    public static String getUserAgent(Context context, String applicationName) {
        // This agent has no app version or library version, unlike the library's, which adds both.
        return applicationName + " (Android " + Build.VERSION.RELEASE + ")";
    }
}
