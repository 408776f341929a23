package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's activity, playing the host: it makes one ReactApplicationContext,
 * the packages' native modules and view managers, and initializes the modules. There is no
 * JavaScript engine; what the modules send to JS is printed (see ReactContext.getJSModule).
 */
public class ReactActivity extends Activity {
    private ReactApplicationContext reactContext;
    private final List<NativeModule> nativeModules = new ArrayList<>();
    private final List<ViewManager> viewManagers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
        reactContext = new ReactApplicationContext(getApplication());
        // Each activity builds its own modules here; real React Native shares one instance across
        // activities.
        for (ReactPackage reactPackage : host.getPackages()) {
            nativeModules.addAll(reactPackage.createNativeModules(reactContext));
            viewManagers.addAll(reactPackage.createViewManagers(reactContext));
        }
        for (NativeModule module : nativeModules) {
            module.initialize();
        }
    }

    @Override
    protected void onDestroy() {
        for (NativeModule module : nativeModules) {
            module.onCatalystInstanceDestroy();
        }
        super.onDestroy();
    }

    public ReactApplicationContext getReactContext() {
        return reactContext;
    }

    public List<NativeModule> getNativeModules() {
        return nativeModules;
    }

    public List<ViewManager> getViewManagers() {
        return viewManagers;
    }
}
