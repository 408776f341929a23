package com.facebook.react.bridge;

/**
 * Stand-in for React Native's map sent to JS.
 */
public interface WritableMap extends ReadableMap {
    void putInt(String key, int value);

    void putString(String key, String value);

    void putMap(String key, WritableMap value);

    void putArray(String key, WritableArray value);
}
