/*
 * Keeps one update timestamp per icon id in the private "carIcons" preferences file, keyed by the
 * id as a string; an id that was never stored reads back as 0.
 */
package com.draralor.automap.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class CarIconsPrefs {

    private final static String PREFS_FILE = "carIcons";

    public static SharedPreferences getPrefs(Context context){
        return context.getSharedPreferences(PREFS_FILE,Context.MODE_PRIVATE);
    }

    public static long getDateUpdate(Context context, long id){
        return getPrefs(context).getLong(String.valueOf(id),0);
    }

    public static void setDateUpdate(Context context, long id, Long value){
        getPrefs(context).edit().putLong(String.valueOf(id), value).apply();
    }
}
