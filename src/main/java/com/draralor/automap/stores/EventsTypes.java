/*
 * Keeps the event types, fetched with the token and the device language; all reads come from
 * Store.
 */
package com.draralor.automap.stores;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.storeModels.EventType;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;

import java.util.Locale;

public class EventsTypes extends Store<EventType> {

    protected EventsTypes(Context context) {
        super(context);
    }

    @Override
    public void fetch() {
        try {
            final Token token = TokenManager.getToken();
            // The language code comes from the default locale, such as "de", and is read on each
            // fetch.
            this._list = Api.getService().getEventsTypes(token.getValue(), Locale.getDefault().getLanguage());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
