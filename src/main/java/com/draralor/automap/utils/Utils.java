package com.draralor.automap.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.AutomapApplication;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfilePrefs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers for layout mode, the keyboard, files and diagnostics; the methods without a
 * context use the application.
 */
public class Utils {

    /**
     * Answers 204 with an empty body, unless a captive portal redirects or rewrites the request.
     */
    private static final String WALLED_GARDEN_URL = "http://clients3.google.com/generate_204";
    /**
     * Used for both connect and read, so one probe can block for about 20 s.
     */
    private static final int WALLED_GARDEN_TIMEOUT_MS = 10000;

    /**
     * Phone layout (drawer and one pane) on phones and in portrait; tablets in landscape get the
     * side pane.
     */
    public static boolean inHandsetMode() {
        // Handset layout unless the screen is both a tablet and in landscape.
        return isHandset() || !isLandscape();
    }

    /**
     * A phone whatever the orientation: the smallest screen side is under 600dp.
     */
    public static boolean isHandset() {
        // smallestScreenWidthDp does not change with rotation, unlike the current width.
        return AutomapApplication.get().getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static boolean isLandscape() {
        return AutomapApplication.get().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // Without a focused view there is no window token to hide the keyboard from.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * InputMethodManager keeps the last focused views, which leaks a destroyed activity; the
     * references that belong to this activity are cleared. Versions without these fields are
     * skipped.
     */
    public static void fixInputMethodManager(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Private fields of the platform class, reached by reflection.
        for (String fieldName : new String[]{"mCurRootView", "mServedView", "mNextServedView"}) {
            try {
                Field field = InputMethodManager.class.getDeclaredField(fieldName);
                field.setAccessible(true);
                Object value = field.get(imm);
                // Only views of this activity are cleared; a view of another, still live activity
                // stays.
                if (value instanceof View && ((View) value).getContext() == activity) {
                    field.set(imm, null);
                }
            } catch (Exception e) {
                // not present on this version
            }
        }
    }

    public static int dpToPixels(int dp, Context context) {
        // Example: 16dp at density 1.5 gives 24px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Draws a view that is already laid out.
     */
    public static Bitmap getBitmapFromView(View view) {
        // createBitmap throws for a width or height of 0, as a view has before layout.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Reads the stream as UTF-8 to its end; the stream is closed.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        StringBuilder result = new StringBuilder();
        // try-with-resources closes the reader, and with it the stream, even when a read fails.
        try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            int count;
            // A read may return fewer chars than the buffer holds, so only count chars are
            // appended.
            while ((count = reader.read(buffer)) != -1) {
                result.append(buffer, 0, count);
            }
        }
        return result.toString();
    }

    /**
     * Logs the exception with the login and server of the current profile.
     */
    public static void logCrashlyticsWithUserinfo(Exception e) {
        ProfileInfo profile = ProfilePrefs.getCurrentProfile();
        Crashlytics.setString("login", profile.getLogin());
        Crashlytics.setString("server_url", profile.getServer());
        Crashlytics.logException(e);
    }

    /**
     * True when the network answers the probe with anything but 204, i.e. a login page of a
     * public Wi-Fi stands in the way. Blocks, so it is not for the UI thread.
     */
    public static boolean isWalledGardenWifi() {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(WALLED_GARDEN_URL).openConnection();
            // A portal's redirect must be seen as the redirect itself, not as the page it leads
            // to.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(WALLED_GARDEN_TIMEOUT_MS);
            urlConnection.setReadTimeout(WALLED_GARDEN_TIMEOUT_MS);
            urlConnection.setUseCaches(false);
            return urlConnection.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT;
        } catch (IOException e) {
            // No network or a timeout counts as no walled garden.
            return false;
        } finally {
            if (urlConnection != null) {
                // Runs on every path, including the early return.
                urlConnection.disconnect();
            }
        }
    }

    /**
     * For example "Automap/1.15 (63) (Android 14; Google Pixel 7)".
     */
    public static String getUserAgent() {
        Context context = AutomapApplication.get();
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the version stays empty: "Automap/ (Android ...)".
            Crashlytics.logException(e);
        }
        return "Automap/" + version + " (Android " + Build.VERSION.RELEASE + "; "
                + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }

    /**
     * "http://host:port" becomes "host:port", the folder name used for the server.
     */
    public static String withoutUrlScheme(String url) {
        return url.replaceFirst("^https?://", "");
    }

    public static void deleteDirectory(File dir) {
        clearDirectory(dir, true);
    }

    /**
     * Deletes everything inside dir, and dir itself when deleteDirItself is true. Files that
     * cannot be deleted are left.
     */
    public static void clearDirectory(File dir, boolean deleteDirItself) {
        // listFiles returns null when dir is not a directory or cannot be read; then only dir
        // itself is deleted, if asked.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    clearDirectory(file, true);
                } else {
                    file.delete();
                }
            }
        }
        if (deleteDirItself) {
            // Fails, with no error, when anything inside could not be deleted.
            dir.delete();
        }
    }

    /**
     * The server's folder under the app's root folder, as StartActivity names it.
     */
    public static String getServerExternalDir(String server) {
        return AutomapApplication.ROOT_FOLDER_PATH + "/" + withoutUrlScheme(server);
    }

    /**
     * Folder of one icon state of the current server, e.g. ".../host:port/icons/5/1".
     */
    public static String getIconDirPath(int iconId, int state) {
        // Uses the server current at call time.
        return getServerExternalDir(ProfilePrefs.CURRENT_SERVER) + "/icons/" + iconId + "/" + state;
    }

    /**
     * The file IconKitchen saves the icon state to.
     */
    public static String getIconPath(int iconId, int state) {
        return getIconDirPath(iconId, state) + "/icon.png";
    }
}
