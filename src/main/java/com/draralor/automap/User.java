package com.draralor.automap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Patterns;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.activities.LoginActivity_;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.activities.StartActivity_;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.exceptions.UnauthorizedException;
import com.draralor.automap.exceptions.UnknownServerException;
import com.draralor.automap.models.LoginData;
import com.draralor.automap.models.Profile;
import com.draralor.automap.models.Token;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.stores.AllStoresIsReadyListener;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Prefs;
import com.draralor.automap.utils.Utils;
import com.draralor.automap.utils.service.Configurations;
import com.draralor.automap.utils.service.IconKitchen;
import com.draralor.automap.webSocket.WebSocket;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Singleton for the signed-in user: logs in and out, switches accounts and keeps the profile the
 * server returned for the current login.
 */
public class User {

    /**
     * Loaded before the main screen opens. Each store comes after the stores it depends on (cars
     * need icons, groups need cars), so none of them is started twice.
     */
    private static final Stores[] PRELOADED_STORES =
            {Stores.ICONS, Stores.CARS, Stores.GROUPS, Stores.ORGANIZATIONS};

    /**
     * Set only when a whole login succeeds and cleared on logout.
     */
    private Profile mProfile;
    /**
     * Set when a login starts and kept if it fails, so GetServer then returns the server that was
     * tried.
     */
    private String mServer;
    /**
     * The running login, or null when none runs.
     */
    private LoginTask mLoginTask;

    private User() {
    }

    public static User getInstance() {
        return UserHolder.INSTANCE;
    }

    /**
     * Removes spaces, adds "http://" when no scheme is given and drops trailing slashes, e.g.
     * " demo.example.com/" becomes "http://demo.example.com". An empty text stays empty.
     */
    public static String prepareServerUrl(String url) {
        String result = url.trim().replace(" ", "");
        if (result.isEmpty()) {
            return result;
        }
        if (!result.contains("://")) {
            result = "http://" + result;
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Shows a toast and returns false when a field is empty or the server is not a web address.
     */
    public static boolean checkFieldsValid(String server, String login, String password, Context context) {
        // All three texts must be non-null.
        if (server.isEmpty() || login.isEmpty() || password.isEmpty()) {
            Toast.makeText(context, R.string.fill_all_fields, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!Patterns.WEB_URL.matcher(server).matches()) {
            Toast.makeText(context, R.string.incorrect_server_url, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Logs in on a background task. On success the listener is told first, then the main screen
     * replaces every open screen; on failure the error is shown and the previous account stays
     * current.
     */
    public void login(String server, LoginData data, Activity activity, LoginListener listener) {
        mServer = server;
        // Any earlier task is not cancelled here; onPostExecute checks the field so an old task
        // does not clear this one.
        mLoginTask = new LoginTask(server, data, activity, listener);
        mLoginTask.execute();
    }

    /**
     * Forgets the session and opens the login screen. Saved profiles are kept, so the login form
     * is filled in with the last account.
     */
    public void logout(Context context) {
        stopTasks();
        // Read before clearToken below drops it.
        String tokenValue = getSavedTokenValue();

        TokenManager.clearToken();
        StoreManager.getInstance().clearStores();
        Api.deleteService();
        mProfile = null;

        // The server is told without waiting for it, so logging out works offline too.
        if (tokenValue != null) {
            new LogoutTask().execute(tokenValue);
        }

        // The context may not be an activity, so a new task is needed.
        LoginActivity_.intent(context)
                .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .start();
    }

    /**
     * A new StartActivity logs in with the profile; if that fails it finishes and the calling
     * screen is shown again.
     */
    public void changeProfile(ProfileInfo profile, Activity activity) {
        // The cast throws unless ProfileInfo is Serializable.
        StartActivity_.intent(activity).extra("newProfile", (Serializable) profile).start();
    }

    /**
     * Stops the login in progress, the websocket and the store loading; safe when nothing runs.
     */
    public void stopTasks() {
        if (mLoginTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so its listener gets no call.
            mLoginTask.cancel(true);
            mLoginTask = null;
        }
        WebSocket.disconnect();
        StoreManager.getInstance().stop();
    }

    /**
     * The profile the server returned for the current login, or null before the first login.
     */
    public Profile getProfile() {
        return mProfile;
    }

    /**
     * The server of the current or last login attempt, else the one of the saved profile.
     */
    public String GetServer() {
        return mServer != null ? mServer : ProfilePrefs.CURRENT_SERVER;
    }

    /**
     * Reads the saved token value directly, since TokenManager.getToken() would log in again when
     * no token is saved.
     */
    private static String getSavedTokenValue() {
        String json = Prefs.getToken();
        if (json == null) {
            return null;
        }
        try {
            // Null when the saved JSON has no token key.
            return new JSONObject(json).optString(Token.TOKEN, null);
        } catch (JSONException e) {
            // A saved token that does not parse counts as none, so the server is not told.
            return null;
        }
    }

    /**
     * Same body as TokenManager reads: {"token", "refreshToken", "ttl"}, ttl in seconds.
     */
    private static Token responseToToken(Response response) throws IOException, JSONException {
        JSONObject json = new JSONObject(Utils.convertStreamToString(response.getBody().in()));
        // A missing key throws JSONException, which getErrorMessage turns into
        // invalid_answer_from_server.
        return new Token(json.getString(Token.TOKEN), json.getString(Token.REFRESH_TOKEN), json.getInt(Token.TTL));
    }

    private static int getErrorMessage(Exception error) {
        // Retrofit wraps exceptions the service method does not declare.
        Throwable cause = error instanceof UndeclaredThrowableException ? error.getCause() : error;
        if (cause instanceof NoConnectionException) {
            return R.string.no_connection;
        } else if (cause instanceof NoHttpResponseException) {
            return R.string.server_is_not_available;
        } else if (cause instanceof UnauthorizedException) {
            return R.string.wrong_login_or_password;
        } else if (cause instanceof UnknownServerException) {
            return R.string.unknown_server;
        } else if (cause instanceof AccessDeniedException) {
            return R.string.access_denied;
        } else if (cause instanceof ResourcesNotFoundedException) {
            return R.string.not_found_404;
        } else if (cause instanceof RetrofitError && ((RetrofitError) cause).getKind() == RetrofitError.Kind.NETWORK) {
            return R.string.server_is_not_available;
        }
        // Any other failure, including JSON errors.
        return R.string.invalid_answer_from_server;
    }

    /**
     * Starts the stores the map needs in parallel and waits until all are ready.
     */
    private static void loadStores() throws InterruptedException {
        final StoreManager storeManager = StoreManager.getInstance();
        // The first onReady releases the wait.
        final CountDownLatch allReady = new CountDownLatch(1);
        storeManager.setAllStoresIsReadyListener(new AllStoresIsReadyListener() {
            @Override
            public void onReady() {
                allReady.countDown();
            }
        });
        storeManager.preloadStores(PRELOADED_STORES);
        // The listener misses a store that is ready before its own listener is set, so the stores
        // are also checked every second.
        while (!allReady.await(1, TimeUnit.SECONDS)) {
            if (areStoresReady(storeManager)) {
                break;
            }
        }
    }

    private static boolean areStoresReady(StoreManager storeManager) {
        for (Stores store : PRELOADED_STORES) {
            if (!storeManager.isStoreReady(store)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The token and the current profile are saved right after the server accepts the login,
     * because every later request reads them. If a later step fails, the previous profile is made
     * current again and the token dropped, so the next request logs in with that profile.
     */
    private class LoginTask extends AsyncTask<Void, Void, Exception> {

        private final String mLoginServer;
        private final LoginData mData;
        private final Activity mActivity;
        private final LoginListener mListener;

        LoginTask(String server, LoginData data, Activity activity, LoginListener listener) {
            mLoginServer = server;
            mData = data;
            mActivity = activity;
            mListener = listener;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            // Read before setCurrentProfile below replaces it, so a failure can restore it.
            ProfileInfo previousProfile = ProfilePrefs.getCurrentProfile();
            boolean saved = false;
            try {
                // A cached service would ignore the server given for the login.
                Api.deleteService();
                Response response = Api.getServiceForLogin(mLoginServer)
                        .login(mData, Locale.getDefault().getLanguage());
                Token token = responseToToken(response);

                ProfileInfo profile = new ProfileInfo(mLoginServer, mData.getLogin(), mData.getPassword(), "", "");
                // The name and map box saved earlier for the same login and server are kept.
                List<ProfileInfo> profiles = ProfilePrefs.getProfiles();
                int index = profiles.indexOf(profile);
                if (index >= 0) {
                    profile.setFio(profiles.get(index).getFio());
                    profile.setBoundingBox(profiles.get(index).getBoundingBox());
                }

                TokenManager.setToken(token);
                ProfilePrefs.setCurrentProfile(profile);
                // From here on a failure must undo the saved token and profile.
                saved = true;

                Profile userProfile = Api.getService().getProfile(token.getValue());
                Metrics.Methods.updateUserData(mData, mLoginServer);
                Configurations.getInstance().getConfig();
                loadStores();
                IconKitchen.INSTANCE.cook();

                // addProfile keeps an entry with the same login and server as it is, so that
                // entry is replaced to save the new password.
                if (!ProfilePrefs.addProfile(profile)) {
                    profiles = ProfilePrefs.getProfiles();
                    profiles.set(profiles.indexOf(profile), profile);
                    ProfilePrefs.saveProfiles(profiles);
                }
                // Set last, so getProfile never returns the profile of a login that failed.
                mProfile = userProfile;
                return null;
            } catch (Exception e) {
                Crashlytics.logException(e);
                if (saved) {
                    TokenManager.clearToken();
                    // A previous profile with an empty login is restored as no current profile.
                    ProfilePrefs.setCurrentProfile(previousProfile.getLogin().isEmpty() ? null : previousProfile);
                }
                // The cached service may point to the server that was tried.
                Api.deleteService();
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            // Clears the field only if no newer login has replaced this task.
            if (mLoginTask == this) {
                mLoginTask = null;
            }
            if (error == null) {
                mListener.onSuccess();
                // The main screen replaces every open screen, so back does not return to login.
                Intent intent = new Intent(mActivity, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mActivity.startActivity(intent);
            } else {
                Toast.makeText(mActivity, getErrorMessage(error), Toast.LENGTH_SHORT).show();
                mListener.onFailure();
            }
        }
    }

    /**
     * Tells the server the token is no longer used; a failure is only logged.
     */
    private static class LogoutTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... tokenValues) {
            try {
                // The single value passed to execute.
                Api.getService().logout(tokenValues[0]);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            return null;
        }
    }

    /**
     * Holder idiom: the instance is created on first use of getInstance.
     */
    private static class UserHolder {
        /**
         * Class initialization runs once, so every caller shares this instance.
         */
        private static final User INSTANCE = new User();
    }
}
