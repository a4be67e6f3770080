/*
 * Stand-in for Google Mobile Ads' AdLoader. No real SDK is served here:
 * every load ends in "no fill", so native ad slots stay empty.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {

    private final AdListener adListener;

    private AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAds(AdRequest request, int count) {
        if (adListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // 3 is the SDK's "no fill" error code.
                    adListener.onAdFailedToLoad(3);
                }
            });
        }
    }

    public static class Builder {

        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        /** No ad is ever served, so the loaded-ad listener is never called. */
        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        /** Builds the loader. */
        public AdLoader build() {
            return new AdLoader(adListener);
        }
    }
}
