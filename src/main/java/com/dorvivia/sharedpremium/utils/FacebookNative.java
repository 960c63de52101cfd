/*
 * Wraps a NativeAdsManager that requests the given number of ads and renders one loaded NativeAd
 * into a layout. The caller takes the manager from get, sets its listener and calls loadAds, as
 * the search fragment does, then passes ads to setDisplay.
 */
package com.dorvivia.sharedpremium.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvivia.sharedpremium.R;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;

public class FacebookNative {
    private final Context context;
    private final NativeAdsManager nativeAdsManager;

    public FacebookNative(Context context, int ads) {
        this.context = context;
        nativeAdsManager = new NativeAdsManager(context, "YOUR_NATIVE_PLACEMENT_ID", ads);
    }

    public NativeAdsManager get() {
        return nativeAdsManager;
    }

    /**
     * Inflates one ad unit into linearLayout and binds title, body, icon and AdChoices to nativeAd.
     * Each true result appends another unit, so repeated calls on one layout stack ads. It returns
     * false and adds nothing when nativeAd is null.
     */
    public Boolean setDisplay(NativeAd nativeAd, LinearLayout linearLayout) {
        boolean status;

        // Inflated with attachToRoot false so the unit gets layout params from linearLayout but is
        // added only after the null check.
        RelativeLayout container = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.adunit, linearLayout, false);
        if (container != null && nativeAd != null) {
            linearLayout.addView(container);
            ImageView nativeAdIcon = (ImageView) container.findViewById(R.id.native_ad_icon);
            TextView nativeAdTitle = (TextView) container.findViewById(R.id.native_ad_title);
            TextView nativeAdBody = (TextView) container.findViewById(R.id.native_ad_body);
            LinearLayout adChoices = (LinearLayout) container.findViewById(R.id.adChoices);
            boolean adChoicesWasAdded = false;

            nativeAdTitle.setText(nativeAd.getAdTitle());
            nativeAdBody.setText(nativeAd.getAdBody());

            NativeAd.Image adIcon = nativeAd.getAdIcon();
            // The ad library downloads the icon and sets it on the image view, so the view can
            // stay empty until the download finishes.
            NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

            if (!adChoicesWasAdded) {
                AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
                adChoices.addView(adChoicesView, 0);
            }

            // Registering the container makes the whole unit the ad's clickable area.
            nativeAd.registerViewForInteraction(container);
            status = true;
        } else {
            status = false;
        }
        return status;
    }
}
