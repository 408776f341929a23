/*
 * A React Native module whose one constant is the language of the locale in the app's resource
 * configuration, read when the bridge asks for constants.
 */
package net.landezo.app;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Gives JS the device's current language as the constant "language", for example "en".
 */
public class Localizations extends ReactContextBaseJavaModule {
  public Localizations(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "Localizations";
  }

  @Override
  public Map<String, Object> getConstants() {
    final Locale locale = getReactApplicationContext().getResources().getConfiguration().locale;
    // Only the language part is given, so a locale of en_US yields "en".
    return Collections.<String, Object>singletonMap("language", locale.getLanguage());
  }
}
