/*
 * Stand-in for Facebook Audience Network's NativeAd. No real SDK is served here, so no instance is
 * ever made.
 */
package com.facebook.ads;

import android.view.View;

import java.util.List;

public abstract class NativeAd {

    public abstract String getAdvertiserName();

    public abstract String getAdBodyText();

    public abstract String getAdSocialContext();

    public abstract boolean hasCallToAction();

    public abstract String getAdCallToAction();

    public abstract String getSponsoredTranslation();

    public abstract void registerViewForInteraction(View view, MediaView mediaView, MediaView adIconView, List<View> clickableViews);
}
