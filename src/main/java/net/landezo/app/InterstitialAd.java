/*
 * A React Native module that loads and shows one full-screen ad for each show call. show moves to
 * the main thread, then tries the com.google.android.gms.ads interstitial when a unit id is given;
 * if that ad fails to load, it hands the Facebook placement id to the Facebook path. With no unit
 * id it goes straight to the Facebook path. Each call builds fresh ad objects and shows an ad as
 * soon as it loads, and nothing is kept between calls.
 */
package net.landezo.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Shows an interstitial ad: AdMob first, then Facebook when AdMob fails or has no id, the way
 * BannerView chains its sources.
 */
public class InterstitialAd extends ReactContextBaseJavaModule {
  /**
   * This is both the module name JS sees and the log tag that UiTest filters the load messages on.
   */
  private static final String LOG_TAG = "InterstitialAd";

  public InterstitialAd(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return LOG_TAG;
  }

  @ReactMethod
  public void show(final String amUnitId, final String fbPlacementId) {
    Crashlytics.log(Log.VERBOSE, LOG_TAG, "show: " + amUnitId + " / " + fbPlacementId);
    // Ad objects are built and loaded on the main looper, whichever thread the bridge calls show
    // on.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (TextUtils.isEmpty(amUnitId)) {
          _showFb(fbPlacementId);
        } else {
          _showAm(amUnitId, fbPlacementId);
        }
      }
    });
  }

  private void _showAm(String amUnitId, final String fbPlacementId) {
    final com.google.android.gms.ads.InterstitialAd ad =
        new com.google.android.gms.ads.InterstitialAd(getReactApplicationContext());
    ad.setAdUnitId(amUnitId);
    ad.setAdListener(new com.google.android.gms.ads.AdListener() {
      @Override
      public void onAdFailedToLoad(int errorCode) {
        Crashlytics.log(Log.VERBOSE, LOG_TAG, "_onAdFailedToLoad: AM (" + errorCode + ")");
        // Only a load failure falls back; once this ad loads it is shown and Facebook is not
        // tried.
        _showFb(fbPlacementId);
      }

      @Override
      public void onAdLoaded() {
        Crashlytics.log(Log.VERBOSE, LOG_TAG, "_onAdLoaded: AM");
        ad.show();
      }
    });
    ad.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
  }

  private void _showFb(String fbPlacementId) {
    // This ends the chain: when neither id is usable, show does nothing beyond logging this line.
    if (TextUtils.isEmpty(fbPlacementId)) {
      Crashlytics.log(Log.VERBOSE, LOG_TAG, "_showFb: no placement id");
      return;
    }

    final Context context = getReactApplicationContext();
    final com.facebook.ads.InterstitialAd ad =
        new com.facebook.ads.InterstitialAd(context, fbPlacementId);
    ad.setAdListener(new InterstitialAdListener() {
      @Override
      public void onInterstitialDisplayed(Ad shown) {
      }

      @Override
      public void onInterstitialDismissed(Ad shown) {
        // The ad is destroyed after dismissal or a failed load, so the next show call builds a new
        // object.
        ad.destroy();
      }

      @Override
      public void onError(Ad failed, AdError adError) {
        Crashlytics.log(Log.VERBOSE, LOG_TAG, "_onAdFailedToLoad: FB (" + adError.getErrorMessage() + ")");
        ad.destroy();
      }

      @Override
      public void onAdLoaded(Ad loaded) {
        Crashlytics.log(Log.VERBOSE, LOG_TAG, "_onAdLoaded: FB");
        ad.show();
      }

      @Override
      public void onAdClicked(Ad clicked) {
      }

      @Override
      public void onLoggingImpression(Ad impression) {
      }
    });
    ad.loadAd();
  }
}
