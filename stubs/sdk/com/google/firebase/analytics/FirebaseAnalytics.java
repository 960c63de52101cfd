// Stand-in for the Firebase SDK class com.google.firebase.analytics.FirebaseAnalytics.
package com.google.firebase.analytics;

/**
 * Only declared as a field type by the app; it records nothing.
 */
public final class FirebaseAnalytics {
    private FirebaseAnalytics() {
    }
}
