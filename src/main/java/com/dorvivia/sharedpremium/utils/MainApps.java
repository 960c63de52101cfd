package com.dorvivia.sharedpremium.utils;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application object named in the manifest. It holds the one analytics tracker that every
 * screen reports to through GoogleLibs.
 */
public class MainApps extends Application {
    private Tracker mTracker;

    /**
     * The tracker is made on the first call and shared by every later one.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("YOUR_TRACKING_ID");
        }
        return mTracker;
    }
}
