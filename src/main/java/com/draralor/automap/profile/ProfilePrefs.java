/*
 * Keeps profiles in the default SharedPreferences in two forms: the current profile as separate
 * keys, and the full saved list as one JSON array string under the profiles key. Passwords go
 * through Crypto.encrypt before they are written and are decrypted on read. Each method reads the
 * static context, so setContext must run first. addProfile and removeProfile load the whole list,
 * change it and write it all back through saveProfiles.
 */
package com.draralor.automap.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.utils.Crypto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePrefs {

    private static final String sPrefName = "profiles";
    private static final String sPrefLogin = "login";
    private static final String sPrefPassword = "password";
    private static final String sPrefServer = "server";
    private static final String sPrefFio = "fio";
    private static final String sPrefBBox = "bbox";

    private static final String LOG_TAG = "ProfilePrefs";

    private static Context mContext;
    /**
     * Only setCurrentProfile with a non-null profile updates this, so a null profile leaves its
     * previous value.
     */
    public static String CURRENT_SERVER = "";

    public static void setContext(Context context) {
        mContext = context;
    }

    /**
     * Missing keys read as empty strings, except the password, which reads as null.
     */
    public static ProfileInfo getCurrentProfile() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return new ProfileInfo(prefs.getString(sPrefServer, ""),
                prefs.getString(sPrefLogin, ""),
                decryptPassword(prefs.getString(sPrefPassword, null)),
                prefs.getString(sPrefFio, ""),
                prefs.getString(sPrefBBox, ""));
    }

    public static void setCurrentProfile(ProfileInfo profile) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();

        // A null profile removes the current-profile keys instead of storing empty values.
        if (profile == null) {
            editor.remove(sPrefServer);
            editor.remove(sPrefLogin);
            editor.remove(sPrefPassword);
            editor.remove(sPrefFio);
            editor.remove(sPrefBBox);
        } else {
            editor.putString(sPrefServer, profile.getServer());
            editor.putString(sPrefLogin, profile.getLogin());
            String password = profile.getPassword();
            // A null password skips Crypto.encrypt, and putString with null removes the key, so
            // the password later reads back as null.
            editor.putString(sPrefPassword, password == null ? null : Crypto.encrypt(mContext, password));
            editor.putString(sPrefFio, profile.getFio());
            editor.putString(sPrefBBox, profile.getBoundingBox());
            CURRENT_SERVER = profile.getServer();
        }
        // commit writes synchronously before returning, so a following getCurrentProfile sees the
        // change.
        editor.commit();
    }

    private static String decryptPassword(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            return Crypto.decrypt(mContext, stored);
        } catch (Exception e) {
            // value written before the password was kept encrypted
            return stored;
        }
    }

    public static List<ProfileInfo> getProfiles() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        List<ProfileInfo> profiles = new ArrayList<>();
        JSONArray jAcc;
        try {
            // With no saved list the default "[]" gives an empty result.
            jAcc = new JSONArray(prefs.getString(sPrefName, "[]"));
            for (int i = 0; i < jAcc.length(); i++) {
                JSONObject jObj = jAcc.getJSONObject(i);
                try {
                    // Unlike decryptPassword, this has no plain-text fallback: a decrypt failure
                    // is logged with server and login and then rethrown.
                    String plainPassword = Crypto.decrypt(mContext, jObj.getString("password"));

                    // Server, login and password must be present because getString throws for a
                    // missing key, while fio and bbox fall back to empty strings.
                    profiles.add(new ProfileInfo(jObj.getString("server"), jObj.getString("login"), plainPassword, jObj.optString("fio", ""), jObj.optString("bbox", "")));
                } catch (Exception e) {
                    // the stored password is left out of the log
                    Crashlytics.log("Login data: server=" + jObj.optString("server") + ", login=" + jObj.optString("login"));
                    // A rethrown JSONException reaches the outer catch and ends the loop, so only
                    // entries parsed before the bad one are returned.
                    throw e;
                }
            }
        } catch (JSONException e) {
            // Parse failures are reported rather than thrown, so callers always get a list,
            // possibly a partial or empty one.
            Crashlytics.logException(e);
        }
        return profiles;
    }

    public static void saveProfiles(List<ProfileInfo> profiles) {
        JSONArray jAcc = new JSONArray();
        JSONObject jAccount;
        // An entry whose JSON building throws is logged and left out, and the others are still
        // saved.
        for (ProfileInfo profile : profiles) {
            try {
                jAccount = new JSONObject();
                jAccount.put("login", profile.getLogin());
                jAccount.put("server", profile.getServer());
                jAccount.put("password", Crypto.encrypt(mContext, profile.getPassword()));
                jAccount.put("fio", profile.getFio());
                jAccount.put("bbox", profile.getBoundingBox());
                jAcc.put(jAccount);
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }

        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        // The whole stored list is replaced, so callers must pass the complete list and not just
        // the changes.
        editor.putString(sPrefName, jAcc.toString());
        editor.commit();
    }

    public static boolean addProfile(ProfileInfo profile) {
        List<ProfileInfo> profiles = getProfiles();
        // contains relies on ProfileInfo.equals, so a profile whose server and login are already
        // stored is rejected with false, even if its password differs.
        if (!profiles.contains(profile)) {
            profiles.add(profile);
            saveProfiles(profiles);
            return true;
        }
        return false;
    }

    public static void removeProfile(ProfileInfo profile) {
        List<ProfileInfo> profiles = getProfiles();
        // Removes the first entry equal by server and login; if none matches, the list is written
        // back unchanged.
        profiles.remove(profile);
        saveProfiles(profiles);
    }

    public static void clear() {
        // Clears every key in the default preferences, both the current profile and the saved
        // list.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().clear().commit();
    }
}
