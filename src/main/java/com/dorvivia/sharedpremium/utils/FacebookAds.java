/*
 * Creates a banner ad view for one placement and size, adds it to the given layout and starts
 * loading it during construction; destroy releases it.
 */
package com.dorvivia.sharedpremium.utils;

import android.content.Context;
import android.widget.LinearLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class FacebookAds {
    private AdView adView;
    private String adId;

    public FacebookAds(Context context, LinearLayout linearLayout, AdSize adSize) {
        adId = "YOUR_BANNER_PLACEMENT_ID";
        adView = new AdView(context, adId, adSize);

        linearLayout.addView(adView);
        adView.loadAd();
    }

    public AdView getAdView() {
        return (adView != null)? adView : null;
    }

    public void destroy() {
        adView.destroy();
    }
}
