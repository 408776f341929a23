/*
 * Registers the app's native pieces with React Native: createNativeModules gives the bridge three
 * modules built on the given context, and createViewManagers gives it two view managers, each
 * created fresh on every call.
 */
package net.landezo.app;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public class OnlineRadioPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
                new PlayerControl(reactContext),
                new Localizations(reactContext),
                new InterstitialAd(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(
                new TimePickerViewManager(),
                new BannerViewManager()
        );
    }
}
