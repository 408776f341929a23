// Stand-in for the Audience Network SDK's interstitial: nothing is fetched; a load succeeds and
// show() reports it displayed (nothing is shown), each posted on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    /**
     * No onInterstitialDismissed follows here; the real ad sends it when closed.
     */
    public void show() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onInterstitialDisplayed(InterstitialAd.this);
                }
            }
        });
    }

    /** A destroyed ad reports nothing more. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
