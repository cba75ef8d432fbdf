package com.draralor.automap;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Prefs;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import io.fabric.sdk.android.Fabric;

/**
 * The application: sets up crash reporting, leak watching, preferences and stores once per
 * process.
 */
public class AutomapApplication extends Application {

    /**
     * True from process start until StartActivity clears it, so an activity created while it is
     * still true was restored by Android after the process died.
     */
    public static boolean RECREATED_WITH_PROCESS = true;

    /**
     * The app's folder on external storage; it holds one sub-folder per server, named after the
     * server without its URL scheme.
     */
    public static final String ROOT_FOLDER_PATH =
            Environment.getExternalStorageDirectory().getPath() + "/Automap";

    private static AutomapApplication sInstance;
    private RefWatcher mRefWatcher;

    @Override
    public void onCreate() {
        super.onCreate();
        // get() and getRefWatcher() depend on this field, which is null until this line runs.
        sInstance = this;

        Fabric.with(this, new Crashlytics());
        // Kept for getRefWatcher; there is one watcher per process.
        mRefWatcher = LeakCanary.install(this);

        // Prefs and ProfilePrefs get their context before the stores are registered below.
        Prefs.setContext(this);
        ProfilePrefs.setContext(this);

        // Must come before the first StoreManager.getInstance(), whose constructor reads the
        // registered stores only once.
        StoreManager.registerAllStores();
    }

    public static AutomapApplication get() {
        return sInstance;
    }

    /**
     * One watcher serves the whole process, so the context is not used.
     */
    public static RefWatcher getRefWatcher(Context context) {
        // Must not be called before onCreate, since sInstance is still null then.
        return sInstance.mRefWatcher;
    }
}
