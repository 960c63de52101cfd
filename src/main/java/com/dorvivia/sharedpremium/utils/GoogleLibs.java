/*
 * Drives ads and screen analytics for an activity. The constructor initializes Mobile Ads, builds
 * one AdRequest that every later load reuses, and prepares a single interstitial. googleadmob and
 * analistycs do nothing until setActivity has supplied an activity. LoadAds preloads the
 * interstitial. displayInterstitial shows it at most once per five minutes, using the last show
 * time kept by SmartPreferences.
 */
package com.dorvivia.sharedpremium.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

public class GoogleLibs {
    /**
     * interstitialID is read only in the constructor, while bannerID is read on every googleadmob
     * call, so changing bannerID later affects the next banner but changing interstitialID does
     * not.
     */
    public String bannerID = "YOUR_BANNER_AD_UNIT_ID";
    public String interstitialID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    private final SmartPreferences smartPreferences;
    private Context context;
    private AdView mAdView;
    private final InterstitialAd interstitial;
    private FirebaseAnalytics firebaseAnalytics;
    private Tracker mTracker;
    private Activity activity;
    private AdRequest adRequest;
    private String appId = "YOUR_ADMOB_APP_ID";

    public GoogleLibs(Context ctx) {
        context=ctx;
        smartPreferences= new SmartPreferences(ctx);

        MobileAds.initialize(ctx, appId);
        adRequest = new AdRequest.Builder().build();

        interstitial = new InterstitialAd(ctx);
        interstitial.setAdUnitId(interstitialID);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void googleadmob(LinearLayout adView) {
        if(activity != null){
            mAdView = new AdView(activity);
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId(bannerID);
            if (mAdView.getAdSize()!=null || mAdView.getAdUnitId()!=null) {
                mAdView.loadAd(adRequest);
            }
            adView.addView(mAdView);
        }
    }

    public void analistycs() {
        if(activity!=null) {
            // The cast requires the application class to be MainApps, which supplies the shared
            // analytics tracker.
            MainApps application = (MainApps) activity.getApplication();
            mTracker = application.getDefaultTracker();
            mTracker.setScreenName(activity.getPackageName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public void LoadAds() {

        if (!interstitial.isLoaded()) {
            interstitial.loadAd(adRequest);
        }
    }


    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            Long admobtime = smartPreferences.getAdmobTime();
            Long timenow = System.currentTimeMillis();
            // 1000 * 60 * 5 is 300000 ms. For example, if the last show was at time t, the ad
            // appears again only once the clock passes t + 300000, and the stored time is then
            // reset to now.
            if(timenow > (admobtime + (1000 * 60 * 5) )){
                interstitial.show();
                smartPreferences.updateAdmobTime();
            }
        } else {
            // When nothing is loaded yet, a load is requested instead, so a later call can show
            // the ad.
            interstitial.loadAd(adRequest);
        }
    }
}
