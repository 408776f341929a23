package com.facebook.react.bridge;

/**
 * Stand-in for React Native's map read from JS.
 */
public interface ReadableMap {
    boolean hasKey(String name);

    int getInt(String name);

    String getString(String name);
}
