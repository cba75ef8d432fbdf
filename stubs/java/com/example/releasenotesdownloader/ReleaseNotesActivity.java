// Stand-in for the release notes module: shows a plain dialog naming the installed version, as
// "what's new" once for each new versionCode and as the changes history whenever asked. No
// network. Written from the app's callers.
package com.example.releasenotesdownloader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ReleaseNotesActivity {

    private static final String KEY_SHOWN_VERSION_CODE = "shown_version_code";

    private static String sAppId;

    public static void init(Context context, String appId) {
        sAppId = appId;
    }

    /**
     * Shows the notes when this versionCode has not shown them yet.
     */
    public static void showWhatsNew(Context context) {
        PackageInfo info = getPackageInfo(context);
        SharedPreferences prefs = context.getSharedPreferences("release_notes_" + sAppId, Context.MODE_PRIVATE);
        if (prefs.getInt(KEY_SHOWN_VERSION_CODE, -1) == info.versionCode)
            return;
        prefs.edit().putInt(KEY_SHOWN_VERSION_CODE, info.versionCode).apply();
        show(context, "What's new", info);
    }

    public static void showChangesHistory(Context context) {
        if (context == null)
            return;
        show(context, "Changes history", getPackageInfo(context));
    }

    private static void show(Context context, String title, PackageInfo info) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(sAppId + " " + info.versionName + " (" + info.versionCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }
}
