package com.facebook.react.bridge;

/**
 * Stand-in for React Native's factory of maps and arrays for JS.
 */
public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
