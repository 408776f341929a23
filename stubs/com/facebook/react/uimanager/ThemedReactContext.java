package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

/**
 * Stand-in for React Native's context of views: wraps the activity.
 */
public class ThemedReactContext extends ReactContext {
    /**
     * The application context is dropped here, unlike React Native.
     */
    public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
        super(base);
    }
}
