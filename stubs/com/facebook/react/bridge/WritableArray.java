package com.facebook.react.bridge;

/**
 * Stand-in for React Native's array sent to JS.
 */
public interface WritableArray extends ReadableArray {
    void pushBoolean(boolean value);
}
