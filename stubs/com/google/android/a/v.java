package com.google.android.a;

import com.google.android.a.g.n;

/** Stand-in for the player library's player type; holds its listener interface. */
public interface v {
    /** Stand-in for the player library's player listener. */
    interface a_2 {
        void a(ad timeline, Object manifest, int reason);

        void a(n trackGroups, com.google.android.a.i.g trackSelections);

        void c(boolean loading);

        void a(f_2 error);

        void a(boolean playWhenReady, int playbackState);

        void b(int reason);

        void a(u parameters);

        void g();
    }
}
