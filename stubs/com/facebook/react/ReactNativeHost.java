package com.facebook.react;

import android.app.Application;

import java.util.List;

/**
 * Stand-in for React Native's host: holds the packages that ReactActivity starts.
 */
public abstract class ReactNativeHost {
    protected ReactNativeHost(Application application) {
    }

    protected abstract List<ReactPackage> getPackages();
}
