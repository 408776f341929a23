/*
 * The Application React Native needs: its single ReactNativeHost, built once per instance, lists
 * OnlineRadioPackage as its only package.
 */
package net.landezo.app;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The application; its React Native host registers this app's package.
 */
public class MainApplication extends Application implements ReactApplication {
  private final ReactNativeHost _reactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.<ReactPackage>asList(new OnlineRadioPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return _reactNativeHost;
  }
}
