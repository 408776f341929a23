/*
 * Unlike React Native's JavaOnlyMap, which wraps a backing map, this one is itself a
 * LinkedHashMap.
 */
package com.facebook.react.bridge;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

/**
 * Stand-in for React Native's map: a plain Java map; its text is JSON.
 */
public class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {
    @Override
    public boolean hasKey(String name) {
        return containsKey(name);
    }

    @Override
    public int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    @Override
    public String getString(String name) {
        return (String) get(name);
    }

    @Override
    public void putInt(String key, int value) {
        put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putMap(String key, WritableMap value) {
        put(key, value);
    }

    @Override
    public void putArray(String key, WritableArray value) {
        put(key, value);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
