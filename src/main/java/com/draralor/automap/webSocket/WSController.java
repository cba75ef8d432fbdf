/*
 * Sends the map's set of observed car ids to the server over the shared websocket connection and
 * starts a background task for each incoming message. Sending depends on the static WebSocket
 * state, so nothing is sent while no connection is open or after a disconnect has marked it
 * killed. Only the task started last is kept, and only that one can be cancelled.
 */
package com.draralor.automap.webSocket;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.fragments.MapFragment;

import de.tavendo.autobahn.WebSocketConnection;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSController {

    private static final String LOG_TAG = WSController.class.getSimpleName();
    private GetMessagesWebSocketTask mGetMessagesWebSocketTask;
    private MapFragment mMapFragment;

    public WSController(MapFragment mapFragment) {
        mMapFragment = mapFragment;
    }

    /**
     * Sends a message shaped like {"data":[12,15],"command":"SET_OBSERVABLE_CARS"}; it does
     * nothing when the socket is not connected.
     */
    public void subscribeCarsToWs(Set<Long> carIds) {
        if (WebSocket.isWSConnected()) {
            JSONObject jsonObjectRoot = new JSONObject();
            JSONArray jsonArrayChild = new JSONArray();
            try {
                // Iterates while holding the set's lock, so code that changes the set under the
                // same lock cannot change it mid-loop.
                synchronized (carIds) {
                    for (Long id : carIds) {
                        jsonArrayChild.put(id);
                    }
                }
                jsonObjectRoot.put(WebSocket.WS_DATA, jsonArrayChild);
                jsonObjectRoot.put(WebSocket.WS_COMMAND, "SET_OBSERVABLE_CARS");
                String dataJSON = jsonObjectRoot.toString();
                final WebSocketConnection connection = WebSocket.getConnection();
                // Checked again after building the message, since the connection may have closed
                // or been killed in between.
                if (connection != null && !WebSocket.isKilled() && WebSocket.isWSConnected()) {
                    try {
                        connection.sendTextMessage(dataJSON);
                    } catch (NullPointerException e) {
                        // ignored
                    }
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        }
    }

    public void executeGetMessage(String payload) {
        // A new task for each message, replacing the field, so an earlier task still running can
        // no longer be cancelled from here.
        mGetMessagesWebSocketTask = new GetMessagesWebSocketTask(mMapFragment);
        mGetMessagesWebSocketTask.execute(payload);
    }

    public void cancelExecutingGetMessage() {
        if (mGetMessagesWebSocketTask != null) {
            // Passing false does not interrupt a doInBackground that is already running.
            mGetMessagesWebSocketTask.cancel(false);
        }
    }
}
