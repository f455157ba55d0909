// Stand-in for Crashlytics (a crash-reporting service that can't be had here): it logs what it
// is given instead of sending it.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user " + identifier);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "exception", throwable);
    }
}
