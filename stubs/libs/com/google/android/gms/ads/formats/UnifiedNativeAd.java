/*
 * Stand-in for Google Mobile Ads' UnifiedNativeAd, with the minified method names the app calls.
 * No real SDK is served here, so no instance is ever made.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class UnifiedNativeAd {

    /** Headline. */
    public abstract String e();

    /** Body. */
    public abstract String c();

    /** Call to action. */
    public abstract String d();

    /** Price. */
    public abstract String h();

    /** Store. */
    public abstract String j();

    /** Advertiser. */
    public abstract String b();

    /** Star rating. */
    public abstract Double i();

    /** Icon. */
    public abstract Image f();

    /** Destroys the ad. */
    public abstract void a();

    public abstract static class Image {

        /** The image's drawable. */
        public abstract Drawable a();
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
