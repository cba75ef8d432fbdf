// Stand-in for Crashlytics (Fabric): a crash reporting kit that only writes what it is given to
// Logcat; written from the app's callers.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public final CrashlyticsCore core = new CrashlyticsCore();

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }
}
