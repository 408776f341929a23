// Stand-in for the Audience Network SDK's banner view: nothing is fetched; a load succeeds, and
// onAdLoaded(this) is posted on the main thread to the listener set then.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class AdView extends ViewGroup implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    /**
     * The placement ID and size are ignored; the real view requests an ad for them.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded(AdView.this);
                }
            }
        });
    }

    /** A destroyed view reports nothing more. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
