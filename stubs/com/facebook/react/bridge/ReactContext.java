package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.google.gson.Gson;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for React Native's context. There is no JS engine: a JS module is an object that
 * prints each call on standard output, one line: "Module.method [args as JSON]".
 */
public class ReactContext extends ContextWrapper {
    public ReactContext(Context base) {
        super(base);
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(final Class<T> moduleInterface) {
        return (T) Proxy.newProxyInstance(moduleInterface.getClassLoader(),
                new Class<?>[]{moduleInterface}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        System.out.println(moduleInterface.getSimpleName() + "." + method.getName()
                                + " " + new Gson().toJson(args == null ? new Object[0] : args));
                        return null;
                    }
                });
    }
}
