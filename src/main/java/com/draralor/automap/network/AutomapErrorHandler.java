/*
 * Maps each Retrofit failure to one of the app's exception types, which the proxy then throws from
 * the failing AutomapService call. Network failures are first sorted by device state (offline,
 * then walled-garden Wi-Fi), then by cause type and message text. Other failures are sorted by
 * HTTP status, and when the cause is an I/O error it is logged to Crashlytics first. A failure
 * that matches no rule comes back as the original RetrofitError.
 */
package com.draralor.automap.network;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.exceptions.UnauthorizedException;
import com.draralor.automap.exceptions.UnknownServerException;
import com.draralor.automap.exceptions.WalledWifiRedirectionException;
import com.draralor.automap.utils.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.UnknownHostException;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AutomapErrorHandler implements ErrorHandler {
    @Override public Throwable handleError(RetrofitError cause) {
        if (cause.isNetworkError()) {
            if (!NetworkUtil.isOnline()) return new NoConnectionException(cause);
            if (Utils.isWalledGardenWifi()) return new WalledWifiRedirectionException(cause);
            // A failure with no message text, e.g. a cut connection, is matched by its cause only.
            String message = cause.getMessage() == null ? "" : cause.getMessage();
            // This test comes before the status-code tests, so a message that mentions an
            // authentication challenge maps to UnauthorizedException whatever digits it also
            // holds.
            if (message.contains("authentication challenge")) {
                return new UnauthorizedException(cause);
            }
            if (cause.getCause() instanceof UnknownHostException
                    || message.contains("Illegal")
                    || message.contains("No address associated with hostname")) {
                return new UnknownServerException(cause);
            }
            // Checked before the message digits, so a protocol-level failure maps to
            // NoHttpResponseException even if its text holds "401" or "404".
            if (cause.getCause() instanceof ProtocolException) {
                return new NoHttpResponseException(cause);
            }
            // Network failures carry no Response, so here status codes can only be found as text
            // in the message. For example, a message holding "403" gives AccessDeniedException.
            // The tests run in order, so the first code found wins.
            if (message.contains("401")) {
                return new UnauthorizedException(cause);
            }
            if (message.contains("403")) {
                return new AccessDeniedException(cause);
            }
            if (message.contains("404")) {
                return new ResourcesNotFoundedException(cause);
            }
            if (message.contains("500")
                    || message.contains("502") || message.contains("504")) {
                return new NoHttpResponseException(cause);
            }
            return cause;
        }
        Response r = cause.getResponse();
        // Runs only for failures that are not network errors, before the status checks. The URL
        // and exception are logged, and any cause other than the nested EOFException goes on to
        // the status tests below.
        if (cause.getCause() instanceof IOException) {
            if (Utils.isWalledGardenWifi()) return new WalledWifiRedirectionException(cause);
            // The query string holds the access token, so only the part before it is logged.
            String url = cause.getUrl();
            Crashlytics.log(url == null ? null : url.split("\\?")[0]);
            Crashlytics.logException(cause);
            // The EOFException is looked for two levels below the RetrofitError, under the
            // IOException. A match maps to NoHttpResponseException.
            if (cause.getCause().getCause() instanceof EOFException) {
                return new NoHttpResponseException(cause);
            }

        }
        // r is null when no answer was received, so each test checks it first. With no response or
        // no matching status, the original error is returned.
        if (r != null && r.getStatus() == 401) return new UnauthorizedException(cause);
        // Integer division groups every 5xx code. For example, 503 / 100 == 5 gives
        // NoHttpResponseException.
        if (r != null && r.getStatus() / 100 == 5) return new NoHttpResponseException(cause);
        if (r != null && r.getStatus() == 404) return new ResourcesNotFoundedException(cause);
        if (r != null && r.getStatus() == 403) return new AccessDeniedException(cause);
        if (r != null && (r.getStatus() == 500 || r.getStatus() == 502 || r.getStatus() == 504))
            return new NoHttpResponseException(cause);
        return cause;
    }
}
