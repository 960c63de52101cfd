// Stand-in for the Firebase SDK class com.google.firebase.crash.FirebaseCrash.
package com.google.firebase.crash;

import android.util.Log;

/**
 * Sends no reports: logcat still writes to the local log, and the rest is dropped.
 */
public class FirebaseCrash {
    public static void logcat(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void log(String message) {
    }

    public static void report(Throwable throwable) {
    }
}
