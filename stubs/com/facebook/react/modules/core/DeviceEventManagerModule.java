package com.facebook.react.modules.core;

/**
 * Stand-in for React Native's device event module; only its JS emitter interface is used.
 */
public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
