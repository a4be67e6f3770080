/*
 * Stand-in for Google Mobile Ads' AdRequest. No real SDK is served here:
 * a request carries nothing and no ad is ever loaded.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        /** Builds the request. */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
