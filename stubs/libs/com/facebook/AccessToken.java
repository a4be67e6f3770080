/*
 * Stand-in for the Facebook login SDK's AccessToken. No real SDK is served here: there is never a
 * Facebook session.
 */
package com.facebook;

public class AccessToken {

    /** The current access token: none. */
    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
