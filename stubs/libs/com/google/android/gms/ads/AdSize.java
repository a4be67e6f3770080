/*
 * Stand-in for Google Mobile Ads' AdSize. No real SDK is served here.
 */
package com.google.android.gms.ads;

public final class AdSize {

    /** The 320x50 banner. */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
