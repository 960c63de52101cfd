/*
 * Starts loading one native ad when constructed and renders it into a ready-made template view on
 * request. adLoaded is set only by the load callback. So getAdView returns null until loading
 * ends, and keeps returning null after a load error, since onError does nothing.
 */
package com.dorvivia.sharedpremium.utils;

import android.content.Context;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;

public class FacebookNativeTemplate {
    private boolean adLoaded = false;
    private NativeAd nativeAd;
    private final Context context;

    public FacebookNativeTemplate(Context context) {
        this.context = context;
        nativeAd = new NativeAd(context, "YOUR_NATIVE_TEMPLATE_PLACEMENT_ID");
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                adLoaded = true;
            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        });
        nativeAd.loadAd();
    }

    public NativeAd getNative() {
        return nativeAd;
    }

    public View getAdView(NativeAdView.Type type) {
        View view = null;
        // type selects the template layout that NativeAdView.render uses.
        if (nativeAd != null && adLoaded) {
            view = NativeAdView.render(context, nativeAd, type);
            if (view != null)
                return view;
        }
        return view;
    }
}
