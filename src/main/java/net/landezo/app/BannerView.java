/*
 * Shows one banner ad inside a frame: it tries an AdMob banner first, falls back to a Facebook
 * Audience Network banner, and hides itself when neither can load. load() starts the chain by
 * calling onAdFailedToLoad(NONE, ...), which picks the next network and calls its load method. A
 * synchronous false return moves straight on to the next network, while each network's
 * asynchronous callbacks re-enter onAdFailedToLoad or onAdShown. onAdShown hides or destroys
 * whichever banner did not win and stamps lastLoadTime, which load() uses to allow at most one
 * reload per minute. Callers set the unit id, placement id and size before load().
 */
package net.landezo.app;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;

public class BannerView extends FrameLayout implements AdListener {
  /**
   * Wall-clock milliseconds of the last load start or shown result; 0 means the next load() is
   * never throttled, which reset() and setSize() rely on.
   */
  private long lastLoadTime;
  /**
   * Requested banner height chosen by the caller; it picks the ad format for each network, and
   * below 50 neither network is tried.
   */
  private int size;

  private com.google.android.gms.ads.AdView amBanner;
  private String amBannerUnitId;

  private AdView fbBanner;
  private String fbBannerPlacementId;

  public BannerView(Context context) {
    super(context);
  }

  /**
   * Builds the AdMob view and routes its callbacks into the shared fallback chain; the caller adds
   * it to this frame.
   */
  private com.google.android.gms.ads.AdView createAmBanner(
      com.google.android.gms.ads.AdSize size
  ) {
    final Context context = getContext();
    final com.google.android.gms.ads.AdView result = new com.google.android.gms.ads.AdView(context);
    result.setAdUnitId(amBannerUnitId);
    result.setAdSize(size);
    result.setAdListener(new com.google.android.gms.ads.AdListener() {
      @Override
      public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        // The error code is turned into a string only for the log line; an AM_BANNER failure moves
        // the chain on to Facebook.
        BannerView.this.onAdFailedToLoad(AdType.AM_BANNER, String.valueOf(errorCode));
      }

      @Override
      public void onAdLoaded() {
        super.onAdLoaded();
        // The pixel size comes from the ad size itself, so the banner is centred at its natural
        // size rather than stretched.
        final int width = result.getAdSize().getWidthInPixels(context);
        final int height = result.getAdSize().getHeightInPixels(context);
        layoutAdView(result, width, height);
        onAdShown(AdType.AM_BANNER);
      }
    });
    return result;
  }

  /**
   * Centres the ad inside this frame and clamps it to the frame's size; a non-positive width fills
   * the whole frame width. E.g. a 1080x300 frame and a 960x150 ad give left 60, top 75.
   */
  private void layoutAdView(View adView, int width, int height) {
    final int viewWidth = getWidth();
    final int viewHeight = getHeight();

    if (width > 0) {
      width = Math.min(width, viewWidth);
    } else {
      width = viewWidth;
    }

    height = Math.min(height, viewHeight);

    final int left = (viewWidth - width) / 2;
    final int top = (viewHeight - height) / 2;

    adView.measure(width, height);
    adView.layout(
        left,
        top,
        left + width,
        top + height
    );
  }

  private void onAdShown(AdType adType) {
    Crashlytics.log(Log.VERBOSE, "BannerView", "_onAdLoaded: " + adType);

    // The AdMob view is hidden and paused rather than destroyed, so loadAmBanner can reuse it when
    // the size still matches.
    if (adType != AdType.AM_BANNER
        && amBanner != null
        && amBanner.getVisibility() == VISIBLE) {
      amBanner.setVisibility(GONE);
      amBanner.pause();
    }

    if (adType != AdType.FB_BANNER) {
      destroyFbBanner();
    }

    // NONE means the chain ran out, so the frame collapses. An INVISIBLE frame is left as it is,
    // so a banner that arrives while paused only appears after resume().
    if (adType == AdType.NONE) {
      setVisibility(GONE);
    } else if (getVisibility() != INVISIBLE) {
      setVisibility(VISIBLE);
    }

    // Restarts the one-minute throttle from the moment an outcome is known, not only from when
    // load() began.
    lastLoadTime = System.currentTimeMillis();
  }

  private void onAdFailedToLoad(AdType adType, String error) {
    Crashlytics.log(Log.VERBOSE, "BannerView", "_onAdFailedToLoad: " + adType + " (" + error + ")");

    // Fallback chain: AdMob first, then Facebook, then nothing.
    AdType nextAdType = AdType.NONE;
    switch (adType) {
      case NONE:
        nextAdType = AdType.AM_BANNER;
        break;
      case AM_BANNER:
        nextAdType = AdType.FB_BANNER;
        break;
    }

    // Stays false for NONE, which leads to the collapse branch below.
    boolean result = false;
    switch (nextAdType) {
      case AM_BANNER:
        result = loadAmBanner();
        break;
      case FB_BANNER:
        result = loadFbBanner();
        break;
    }

    // False means the network could not even start a request (no id, an unsupported size, or an
    // exception), so the chain advances at once; true waits for the asynchronous callback.
    if (!result) {
      if (nextAdType == AdType.NONE) {
        onAdShown(AdType.NONE);
      } else {
        onAdFailedToLoad(nextAdType, "try next...");
      }
    }
  }

  private boolean loadAmBanner() {
    if (TextUtils.isEmpty(amBannerUnitId)) {
      return false;
    }

    com.google.android.gms.ads.AdSize adSize = null;
    // E.g. size 120 gives LARGE_BANNER here but BANNER_HEIGHT_90 from getFbAdSize, because the two
    // networks use different height steps.
    if (size >= 250) {
      adSize = com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE;
    } else if (size >= 100) {
      adSize = com.google.android.gms.ads.AdSize.LARGE_BANNER;
    } else if (size >= 50) {
      adSize = com.google.android.gms.ads.AdSize.BANNER;
    }
    if (adSize == null) {
      return false;
    }

    // The existing view is reused when its size still matches; otherwise it is destroyed and
    // replaced.
    if (amBanner == null || amBanner.getAdSize() != adSize) {
      destroyAmBanner();
      amBanner = createAmBanner(adSize);
      addView(amBanner);
    }

    try {
      amBanner.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
    } catch (Throwable err) {
      Log.w("BannerView", err);
      return false;
    }

    return true;
  }

  private void destroyAmBanner() {
    if (amBanner != null) {
      amBanner.destroy();
      removeView(amBanner);
      amBanner = null;
    }
  }

  private com.facebook.ads.AdSize getFbAdSize() {
    if (size >= 250) {
      return com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250;
    } else if (size >= 90) {
      return com.facebook.ads.AdSize.BANNER_HEIGHT_90;
    } else if (size >= 50) {
      return com.facebook.ads.AdSize.BANNER_HEIGHT_50;
    } else {
      return null;
    }
  }

  private boolean loadFbBanner() {
    if (TextUtils.isEmpty(fbBannerPlacementId)) {
      return false;
    }
    com.facebook.ads.AdSize adSize = getFbAdSize();
    if (adSize == null) {
      return false;
    }

    // The new view is neither added nor stored here; onAdLoaded attaches it and onError disposes
    // of it.
    final Context context = getContext();
    final AdView result = new AdView(context, fbBannerPlacementId, adSize);
    result.setAdListener(this);
    result.loadAd();
    return true;
  }

  private void destroyFbBanner() {
    if (fbBanner != null) {
      removeView(fbBanner);
      fbBanner.setAdListener(null);
      fbBanner.removeAllViews();
      fbBanner.destroy();
      fbBanner = null;
    }
  }

  public void load() {
    // Skips the load if the last load or shown result was less than 60 seconds ago; reset() or a
    // size change clears this.
    if (lastLoadTime > System.currentTimeMillis() - 60000L) {
      Crashlytics.log(Log.VERBOSE, "BannerView", "load: skip");
      return;
    }

    lastLoadTime = System.currentTimeMillis();
    onAdFailedToLoad(AdType.NONE, "loading...");
  }

  public void reset() {
    destroyAmBanner();
    destroyFbBanner();
    setVisibility(GONE);
    lastLoadTime = 0;
  }

  /**
   * INVISIBLE marks the paused state, so resume() restores only a frame that pause() hid and
   * leaves a collapsed (GONE) frame untouched.
   */
  public void pause() {
    if (amBanner != null && amBanner.getVisibility() == VISIBLE) {
      amBanner.pause();
    }

    if (getVisibility() != GONE) {
      setVisibility(INVISIBLE);
    }
  }

  public void resume() {
    if (amBanner != null && amBanner.getVisibility() == VISIBLE) {
      amBanner.resume();
    }

    if (getVisibility() == INVISIBLE) {
      setVisibility(VISIBLE);
    }
  }

  @Override
  public void onAdClicked(Ad ad) {
  }

  @Override
  public void onAdLoaded(Ad ad) {
    // A callback for the banner that is already attached just reports it as shown again; a
    // different ad replaces the old one.
    if (fbBanner != ad) {
      destroyFbBanner();

      // The size is read again because setSize may have changed it since the request; with no
      // valid size the chain moves on.
      final com.facebook.ads.AdSize adSize = getFbAdSize();
      if (adSize == null) {
        onAdFailedToLoad(AdType.FB_BANNER, "_getFbAdSize() == null");
        return;
      }

      final AdView newAd = (AdView) ad;
      addView(newAd);

      final Resources resources = getResources();
      final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
      // Facebook sizes are in dp, so they are converted to pixels before centring.
      final int width = (int) TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP,
          adSize.getWidth(),
          displayMetrics
      );
      final int height = (int) TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP,
          adSize.getHeight(),
          displayMetrics
      );
      layoutAdView(newAd, width, height);

      fbBanner = newAd;
    }
    onAdShown(AdType.FB_BANNER);
  }

  @Override
  public void onError(Ad ad, AdError adError) {
    // A failed ad that was never attached is torn down here; the attached one stays until
    // onAdShown picks another type.
    if (fbBanner != ad) {
      ((AdView) ad).removeAllViews();
      ((AdView) ad).destroy();
    }
    onAdFailedToLoad(AdType.FB_BANNER, adError.getErrorMessage());
  }

  @Override
  public void onLoggingImpression(Ad ad) {
  }

  public void setAmBannerUnitId(String unitId) {
    this.amBannerUnitId = unitId;
  }

  public void setFbBannerPlacementId(String placementId) {
    this.fbBannerPlacementId = placementId;
  }

  /**
   * Changing the size clears the throttle, so the next load() requests a banner in the new format
   * at once.
   */
  public void setSize(int size) {
    if (this.size != size) {
      this.size = size;
      this.lastLoadTime = 0;
    }
  }

  private enum AdType {
    NONE("NONE"),
    AM_BANNER("AM_BANNER_UNIT_ID"),
    FB_BANNER("FB_BANNER_PLACEMENT_ID");

    public final String key;

    AdType(String key) {
      this.key = key;
    }
  }
}
