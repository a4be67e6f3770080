/*
 * Stand-in for Google Mobile Ads' UnifiedNativeAd. No real SDK
 * is served here, so no instance is ever made.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class UnifiedNativeAd {

    /** Headline. */
    public abstract String getHeadline();

    /** Body. */
    public abstract String getBody();

    /** Call to action. */
    public abstract String getCallToAction();

    /** Price. */
    public abstract String getPrice();

    /** Store. */
    public abstract String getStore();

    /** Advertiser. */
    public abstract String getAdvertiser();

    /** Star rating. */
    public abstract Double getStarRating();

    /** Icon. */
    public abstract Image getIcon();

    /** Destroys the ad. */
    public abstract void destroy();

    public abstract static class Image {

        /** The image's drawable. */
        public abstract Drawable getDrawable();
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
