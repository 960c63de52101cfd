// Stand-in for the Facebook Audience Network SDK interface com.facebook.ads.Ad.
package com.facebook.ads;

/**
 * Common type of the ads handed to an AdListener.
 */
public interface Ad {
}
