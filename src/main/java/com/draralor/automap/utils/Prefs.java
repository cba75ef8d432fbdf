package com.draralor.automap.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

/**
 * App settings in a private preferences file of their own, so ProfilePrefs.clear(), which wipes
 * the default file, leaves them. setContext must be called before any other method.
 */
public class Prefs {

    private final static String PREFS_FILE = "settings";
    private final static String TOKEN = "token";
    private final static String STAY_ACTIVE = "stayActive";
    private final static String CARS_UPDATE_TIME = "carsUpdateTime";
    private final static String SHOW_INACTIVE_CARS = "showInactiveCars";
    private final static String ORGS_LAST_UPDATE_TIME = "orgsLastUpdateTime";
    private final static String SCREEN_SIZE = "screenSize";
    private final static String ETAG = "etag";
    private final static String LAST_CHANGES_VERSION_CODE = "lastChangesVersionCode";

    /**
     * Seconds between car timer runs until the server config is loaded; 0 would stop the timer.
     */
    private final static long DEFAULT_CARS_UPDATE_TIME = 5;

    /**
     * Kept for the life of the process; getPrefs throws NullPointerException until setContext has
     * run.
     */
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    private static SharedPreferences getPrefs() {
        // A file of its own, not the default preferences file that ProfilePrefs.clear() wipes.
        return sContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * The token as JSON, or null when none is saved.
     */
    public static String getToken() {
        return getPrefs().getString(TOKEN, null);
    }

    public static void setToken(String token) {
        // apply writes to disk in the background; a get right after already returns the new value.
        getPrefs().edit().putString(TOKEN, token).apply();
    }

    public static void removeToken() {
        getPrefs().edit().remove(TOKEN).apply();
    }

    /**
     * Milliseconds since its last update during which a car counts as active.
     */
    public static long getStayActive() {
        // 0 until a value is saved.
        return getPrefs().getLong(STAY_ACTIVE, 0);
    }

    public static void setStayActive(long stayActive) {
        getPrefs().edit().putLong(STAY_ACTIVE, stayActive).apply();
    }

    /**
     * Period of the car timer in seconds.
     */
    public static long getCarsUpdateTime() {
        // The timer runs every 5 s until a server value is saved.
        return getPrefs().getLong(CARS_UPDATE_TIME, DEFAULT_CARS_UPDATE_TIME);
    }

    public static void setCarsUpdateTime(long carsUpdateTime) {
        getPrefs().edit().putLong(CARS_UPDATE_TIME, carsUpdateTime).apply();
    }

    public static boolean getShowInactiveCars() {
        // Inactive cars are shown until the user turns them off.
        return getPrefs().getBoolean(SHOW_INACTIVE_CARS, true);
    }

    public static void setShowInactiveCars(boolean showInactiveCars) {
        getPrefs().edit().putBoolean(SHOW_INACTIVE_CARS, showInactiveCars).apply();
    }

    /**
     * Seconds since the epoch; 0 means the organizations were never counted.
     */
    public static long getOrgsLastUpdateTime() {
        return getPrefs().getLong(ORGS_LAST_UPDATE_TIME, 0);
    }

    public static void setOrgsLastUpdateTime(long orgsLastUpdateTime) {
        getPrefs().edit().putLong(ORGS_LAST_UPDATE_TIME, orgsLastUpdateTime).apply();
    }

    /**
     * A Configuration.SCREENLAYOUT_SIZE_* value, also used as the icon scale factor.
     */
    public static int getScreenSize() {
        // Normal size until a value is saved.
        return getPrefs().getInt(SCREEN_SIZE, Configuration.SCREENLAYOUT_SIZE_NORMAL);
    }

    public static void setScreenSize(int screenSize) {
        getPrefs().edit().putInt(SCREEN_SIZE, screenSize).apply();
    }

    /**
     * ETag of the icon list; 0 until one is saved.
     */
    public static Long getETag() {
        // A Long, but always stored as a primitive long.
        return getPrefs().getLong(ETAG, 0L);
    }

    public static void setETag(Long etag) {
        getPrefs().edit().putLong(ETAG, etag).apply();
    }

    /**
     * Version code of the app that last updated the external folders; 0 when none did.
     */
    public static int getLastChangesVersionCode() {
        // 0 makes any installed version code count as newer.
        return getPrefs().getInt(LAST_CHANGES_VERSION_CODE, 0);
    }

    public static void setLastChangesVersionCode(int versionCode) {
        getPrefs().edit().putInt(LAST_CHANGES_VERSION_CODE, versionCode).apply();
    }
}
