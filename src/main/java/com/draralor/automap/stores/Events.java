/*
 * Keeps the latest events, fetched with the token and the device language, and picks out the
 * events of one vehicle by glonass id.
 */
package com.draralor.automap.stores;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.storeModels.Event;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Events extends Store<Event> {


    protected Events(Context context) {
        super(context);
    }

    @Override
    public void fetch() {
        try {
            final Token token = TokenManager.getToken();
            // The language is the two- or three-letter code of the default locale, such as "en",
            // so event texts follow the device setting.
            this._list = Api.getService().getLastEvents(token.getValue(), Locale.getDefault().getLanguage());
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Scans the whole list and returns a new list, which is empty when no event matches.
     */
    public List<Event> getEventsByGlonassId(Long glonassId) {
        final List<Event> eventList = new ArrayList<Event>();
        for(Event event : this._list) {
            if (event.getGlonassId().equals(glonassId)) {
                eventList.add(event);
            }
        }
        return eventList;
    }
}
