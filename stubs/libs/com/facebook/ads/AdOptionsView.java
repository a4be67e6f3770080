/*
 * Stand-in for Facebook Audience Network's AdOptionsView (the "ad choices" icon). No real SDK is
 * served here: it draws nothing.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdOptionsView extends View {

    public AdOptionsView(Context context, NativeAd nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
    }
}
