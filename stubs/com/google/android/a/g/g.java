package com.google.android.a.g;

import com.google.android.a.j.i;
import com.google.android.a.l_2;

import java.io.IOException;

/** Stand-in for the player library's media source listener. */
public interface g {
    void a(i dataSpec, int dataType, int trackType, l_2 trackFormat, int trackSelectionReason,
            Object trackSelectionData, long startTimeMs, long endTimeMs, long elapsedRealtimeMs);

    void a(i dataSpec, int dataType, int trackType, l_2 trackFormat, int trackSelectionReason,
            Object trackSelectionData, long startTimeMs, long endTimeMs, long elapsedRealtimeMs,
            long loadDurationMs, long bytesLoaded);

    void b(i dataSpec, int dataType, int trackType, l_2 trackFormat, int trackSelectionReason,
            Object trackSelectionData, long startTimeMs, long endTimeMs, long elapsedRealtimeMs,
            long loadDurationMs, long bytesLoaded);

    void a(i dataSpec, int dataType, int trackType, l_2 trackFormat, int trackSelectionReason,
            Object trackSelectionData, long startTimeMs, long endTimeMs, long elapsedRealtimeMs,
            long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled);

    void a(int trackType, l_2 trackFormat, int trackSelectionReason, Object trackSelectionData,
            long mediaTimeMs);
}
