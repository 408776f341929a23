package com.google.android.a.k;

import android.content.Context;
import android.os.Build;

/** Stand-in for the player library's utilities: builds a user agent. */
public final class w {
    public static String a(Context context, String name) {
        return name + " (Android " + Build.VERSION.RELEASE + ")";
    }
}
