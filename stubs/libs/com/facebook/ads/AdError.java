/*
 * Stand-in for Facebook Audience Network's AdError. No real SDK is served here: the only error is
 * "no fill".
 */
package com.facebook.ads;

public class AdError {
}
