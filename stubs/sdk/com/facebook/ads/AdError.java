// Stand-in for the Facebook Audience Network SDK class com.facebook.ads.AdError.
package com.facebook.ads;

/**
 * Why an ad request failed. The stand-in ads only ever fail with NO_FILL.
 */
public class AdError {
    public static final AdError NO_FILL = new AdError();

    private AdError() {
    }
}
