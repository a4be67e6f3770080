/*
 * Stand-in for the Facebook login SDK's AccessToken (minified as com.facebook.a). No real SDK is
 * served here: there is never a Facebook session.
 */
package com.facebook;

public class a {

    /** The current access token: none. */
    public static Object g() {
        return null;
    }
}
