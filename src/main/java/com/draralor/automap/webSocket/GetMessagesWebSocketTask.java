/*
 * Handles one websocket text message on an AsyncTask background thread, choosing by its command
 * field. Car updates are passed as the whole JSON root to the map fragment's cars renderer; event
 * updates are parsed with Gson into Event objects and appended to the events store. Any other
 * command is ignored, and malformed JSON is logged and dropped.
 */
package com.draralor.automap.webSocket;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.MapFragment;
import com.draralor.automap.models.storeModels.Event;
import com.draralor.automap.stores.Events;
import com.draralor.automap.stores.StoreManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessagesWebSocketTask extends AsyncTask<String, Object, Void> {

    private MapFragment mMapFragment;
    private Events mEventStore;

    public GetMessagesWebSocketTask(MapFragment mapFragment) {
        mMapFragment = mapFragment;
        mEventStore = (Events) (StoreManager.getInstance().getStore(Stores.EVENTS));
    }

    @Override
    protected Void doInBackground(String... data) {
        try {
            // Only the first argument is read, matching the single payload passed by WSController.
            JSONObject root = new JSONObject(data[0]);
            if (root.getString(WebSocket.WS_COMMAND).equals("CAR_UPDATES")) {
                mMapFragment.getCarsRenderer().applyCarsUpdates(root);

            } else if (root.getString(WebSocket.WS_COMMAND).equals("EVENT_UPDATES")) {
                prepareEventUpdate(root);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return null;
    }

    private void prepareEventUpdate(JSONObject root) throws JSONException {
        JSONArray jsonArray = root.getJSONArray(WebSocket.WS_DATA);
        // The JSONArray is turned back into its JSON text so Gson can map it to a list of Event.
        List<Event> events = new Gson().fromJson(String.valueOf(jsonArray),
                new TypeToken<List<Event>>() {
                }.getType());
        // Appends to the list held by the store; events already present are not checked for, so a
        // repeated event is added again.
        mEventStore.getAll().addAll(events);
    }
}
