// Stand-in for the Facebook Audience Network SDK class com.facebook.ads.NativeAdView.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAdView {
    public enum Type {
        HEIGHT_300
    }

    /**
     * No native ad ever loads, so there is nothing to render.
     */
    public static View render(Context context, NativeAd nativeAd, Type type) {
        return null;
    }
}
