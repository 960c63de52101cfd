// Stand-in for the Facebook Audience Network SDK class com.facebook.ads.AdChoicesView.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * An empty view in place of the AdChoices icon of a native ad.
 */
public class AdChoicesView extends View {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
