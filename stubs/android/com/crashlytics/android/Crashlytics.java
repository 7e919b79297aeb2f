// Stand-in for Crashlytics: reports go to Logcat.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {}

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception", throwable);
    }

    /**
     * Logged only; Crashlytics attaches keys to reports.
     */
    public static void setString(String key, String value) {
        Log.i(TAG, "key " + key + " = " + value);
    }
}
