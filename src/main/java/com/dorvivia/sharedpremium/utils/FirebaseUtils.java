/*
 * Wraps crash reporting and remote config from Firebase. sendCrash logs the message at error level
 * before reporting the throwable, and remoteConfig returns the shared instance taken once in the
 * constructor.
 */
package com.dorvivia.sharedpremium.utils;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class FirebaseUtils {
    private final Context context;
    private final FirebaseRemoteConfig firebaseRemoteConfig;

    public FirebaseUtils(Context context) {
        this.context=context;
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    }

    public void sendCrash(Throwable e, String type, String message) {
        FirebaseCrash.logcat(Log.ERROR, type, message);
        FirebaseCrash.report(e);
    }

    public void sendLog(String message) {
        FirebaseCrash.log(message);
    }

    public FirebaseRemoteConfig remoteConfig() {
        return firebaseRemoteConfig;
    }
}
