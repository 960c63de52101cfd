// Stand-in for the Google Analytics SDK class com.google.android.gms.analytics.Tracker.
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Records nothing: screen names and hits are dropped.
 */
public class Tracker {
    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
