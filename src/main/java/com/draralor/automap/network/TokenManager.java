/*
 * Keeps the access token in a static field mirrored as Gson JSON in Prefs and renews it against
 * the server. getToken lazily loads the stored token, then asks refreshToken to renew it when its
 * refresh date has passed. refreshToken sends the stored refresh value, or logs in with the
 * current profile's credentials when there is no token or the server reports the refresh token as
 * not found. Writes go through setToken under the write lock, and the network call runs on a
 * separate thread while the caller waits.
 */
package com.draralor.automap.network;

import com.crashlytics.android.Crashlytics;
import com.google.gson.GsonBuilder;
import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.ConnectionException;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.exceptions.UnauthorizedException;
import com.draralor.automap.exceptions.UnknownServerException;
import com.draralor.automap.models.LoginData;
import com.draralor.automap.models.Token;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.utils.DateTypeAdapter;
import com.draralor.automap.utils.Prefs;
import com.draralor.automap.utils.Utils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class TokenManager {
    private final static String LOG_TAG = "TokenManager";
    private static Token token;
    private final static ReentrantReadWriteLock tokenLock = new ReentrantReadWriteLock();
    private final static Lock readLock = tokenLock.readLock(), writeLock = tokenLock.writeLock();

    public static Token getToken() {
        readLock.lock();
            if(token == null) {
                // A ReentrantReadWriteLock cannot upgrade a held read lock, so it is released
                // before the write lock is taken.
                readLock.unlock();
                writeLock.lock();
                try {
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter());
                        token = gsonBuilder.create().fromJson(Prefs.getToken(), Token.class);
                } catch (Exception e) {
                    Utils.logCrashlyticsWithUserinfo(e);
                } finally {
                    writeLock.unlock();
                }
            } else {
                readLock.unlock();
            }
        try {
            try {
                // Runs on every call; with checkTokenTime true it only reaches the network once
                // the token is expired, and any failure is logged so the caller still gets the
                // current token, possibly stale or null.
                refreshToken(true);
            } catch (Exception e) {
                Utils.logCrashlyticsWithUserinfo(e);
            }

        }
        finally {
            readLock.lock();
            readLock.unlock();
        }

        readLock.lock();
        Token temp = token;
        readLock.unlock();

        return temp;
    }

    public static void setToken(Token newToken) {
        writeLock.lock();
        try {
            token = newToken;
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter());
            // Persisting here means the next lazy load in getToken reads the same token back.
            Prefs.setToken(gsonBuilder.create().toJson(token));
        } catch (Exception e) {
            Utils.logCrashlyticsWithUserinfo(e);
        } finally {
            writeLock.unlock();
        }
    }

    public static void clearToken() {
        tokenLock.writeLock().lock();
        try {
            token = null;
            // Removing the saved copy too keeps getToken from reloading the cleared token.
            Prefs.removeToken();
        } catch (Exception e) {
            Crashlytics.logException(e);
        } finally {
            tokenLock.writeLock().unlock();
        }
    }

    /**
     * Synchronized so concurrent callers renew one at a time; passing false forces a renewal even
     * when the token has not expired.
     */
    public static synchronized void refreshToken(boolean checkTokenTime) throws Exception {
     if (token != null) {
            if (!checkTokenTime || isTokenTimeEnded(token)) {
                setToken(responseToToken(getNewToken(token.getRefreshValue())));
            }
        }
        else {
            setToken(responseToToken(getNewToken(null)));
        }
    }

    /**
     * Проверка, закончилось ли время жизни токена.
     */
    private static boolean isTokenTimeEnded(Token tok) {
        Calendar currCalendar = Calendar.getInstance();
        Calendar expirationCalendar = Calendar.getInstance();
        expirationCalendar.setTime(tok.getDateRefresh());
        // Expired means the current moment is strictly after the token's refresh date.
        return currCalendar.after(expirationCalendar);
    }

    private static Response getNewToken(final String tokenId) throws Exception {
        // A fresh single-thread pool per call keeps the network request off the calling thread,
        // yet task.get() still blocks the caller until it ends; shut down, its thread ends with
        // the task.
        ExecutorService pool = Executors.newFixedThreadPool(1);
        FutureTask<Response> task = new FutureTask<>(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                if(tokenId == null){
                    return loginPrefsData();
                }

                try {
                    return Api.getService().refreshToken(tokenId);
                } catch (ResourcesNotFoundedException e) {
                    return loginPrefsData();
                }
            }
        });

        pool.execute(task);
        pool.shutdown();
        // Blocks until the request ends; an exception thrown inside the task reaches the caller
        // wrapped in an ExecutionException.
        return task.get();

    }

    private static Response loginPrefsData() throws NoHttpResponseException, ConnectionException, UnauthorizedException, UnknownServerException, ResourcesNotFoundedException, NoConnectionException, AccessDeniedException {
        LoginData data = new LoginData(ProfilePrefs.getCurrentProfile().getLogin(), ProfilePrefs.getCurrentProfile().getPassword());
        // The request carries the device's default language code, such as "en", next to the
        // credentials.
        return Api.getService().login(data, Locale.getDefault().getLanguage());
    }


    private static Token responseToToken(Response response) throws IOException, JSONException {
        if(response == null){
            Crashlytics.logException(new Exception("Null response. Resulting null token could be saved sooner in setToken(), that is dangerous."));
            return null;
        }

        // The body is parsed as a JSON object whose "token", "refreshToken" and "ttl" keys build
        // the Token; a missing key throws JSONException.
        String str = Utils.convertStreamToString(response.getBody().in());
        JSONObject jsonObject = new JSONObject(str);
        return new Token(jsonObject.getString("token"), jsonObject.getString("refreshToken"), jsonObject.getInt("ttl"));
    }
}
