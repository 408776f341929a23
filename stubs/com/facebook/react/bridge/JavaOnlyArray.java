package com.facebook.react.bridge;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Stand-in for React Native's array: a plain Java list; its text is JSON.
 */
public class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
    @Override
    public boolean getBoolean(int index) {
        return (Boolean) get(index);
    }

    @Override
    public void pushBoolean(boolean value) {
        add(value);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
