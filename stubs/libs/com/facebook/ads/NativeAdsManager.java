/*
 * Stand-in for Facebook Audience Network's NativeAdsManager. No real SDK is served here: every load
 * ends in an error ("no fill") and there is never a next ad.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAdsManager {

    private Listener listener;

    public NativeAdsManager(Context context, String placementId, int adsCount) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        final Listener target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    target.onAdError(new AdError());
                }
            });
        }
    }

    /** No ad was loaded, so there is none to hand out. */
    public NativeAd nextNativeAd() {
        return null;
    }

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }
}
