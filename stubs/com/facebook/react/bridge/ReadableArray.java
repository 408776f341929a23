package com.facebook.react.bridge;

/**
 * Stand-in for React Native's array read from JS.
 */
public interface ReadableArray {
    int size();

    boolean getBoolean(int index);
}
