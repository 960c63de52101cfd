// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.MobileAds.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * There is nothing to set up for ads that never fill.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
