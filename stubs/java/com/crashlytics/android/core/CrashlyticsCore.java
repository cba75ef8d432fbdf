// Stand-in for Crashlytics' core kit (the type of Crashlytics.core): logs the keys it is given;
// written from the app's callers.
package com.crashlytics.android.core;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsCore {

    public void setString(String key, String value) {
        Crashlytics.setString(key, value);
    }
}
