// Stand-in for the Crashlytics crash-report service: a log line goes to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
