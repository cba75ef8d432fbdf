/*
 * Loads the icon list by reading the raw response body and parsing it with Gson, and keeps the
 * version number sent in the response header. Cars looks icons up here by their int id.
 */
package com.draralor.automap.stores;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.storeModels.Icon;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import retrofit.client.Header;
import retrofit.client.Response;

public class Icons extends Store<Icon> {
    /**
     * Stays at its previous value if a response lacks the header.
     */
    private Long eTag;

    protected Icons(Context context) {
        super(context);
    }

    /**
     * The Integer is unboxed to long for comparison, so it must not be null.
     */
    public Icon getIconById(Integer id) {
        for (Icon icon : this._list) {
            if (icon.getId().equals((long) id)) {
                return icon;
            }
        }
        return null;
    }

    @Override
    public void fetch() {
        try {
            final Token token = TokenManager.getToken();
            Response response = Api.getService().getIcons(token.getValue());
            for (Header h : response.getHeaders()) {
                // The header name match is exact and case-sensitive, and the first match wins.
                if (h.getName().equals("Play-Etag")) {
                    // A non-numeric value throws, is caught below, and leaves the icon list
                    // unchanged.
                    eTag = Long.valueOf(h.getValue());
                    break;
                }
            }
            final InputStream is = response.getBody().in();
            Gson gson = new Gson();
            // The anonymous TypeToken subclass carries the generic type List<Icon>, which Gson
            // needs to build Icon elements.
            this._list = gson.fromJson(fromStream(is), new TypeToken<List<Icon>>() {
            }.getType());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public Long getEtag() {
        return eTag;
    }

    /**
     * Rejoins the lines with CRLF after every line, including the last, whatever line endings the
     * body had.
     */
    private static String fromStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String newLine = "\r\n";
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
            out.append(newLine);
        }
        return out.toString();
    }
}
