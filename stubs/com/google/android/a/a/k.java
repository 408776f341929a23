package com.google.android.a.a;

import android.os.Handler;

import com.google.android.a.e.c_2;
import com.google.android.a.x;

/** Stand-in for the player library's audio renderer; it plays nothing. */
public final class k implements x {
    public k(c_2 codecSelector, Handler handler, Object listener) {
    }
}
