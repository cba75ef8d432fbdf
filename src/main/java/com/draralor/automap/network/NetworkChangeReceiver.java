/*
 * Tracks connectivity broadcasts, acting only once setMainActivityHandler has stored an activity:
 * losing the network shows a toast and records the time, and regaining it reconnects the web
 * socket unless it was killed and refreshes the map's data if the outage lasted over a minute.
 */
package com.draralor.automap.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.webSocket.WebSocket;

import de.tavendo.autobahn.WebSocketException;

import java.util.Date;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private final static String LOG_TAG = "NetworkChangeReceiver";
    /**
     * Epoch milliseconds of the last loss, null while connected; static, so every receiver
     * instance shares it.
     */
    private static Long sTimeLost;
    private static MainActivity mActivity;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        changeConnection(context);
    }

    private void changeConnection(Context context) {
        if (mActivity != null) {
            int status = NetworkUtil.getConnectivityStatus(context);
            if (status == NetworkUtil.TYPE_NOT_CONNECTED) {
                Toast.makeText(mActivity, NetworkUtil.getConnectivityStatusString(context), Toast.LENGTH_SHORT).show();
                onLostConnection();
            } else {
                onGetConnection();
            }
        }
    }

    private void onGetConnection() {
        if (!WebSocket.isKilled()) {
            if (!WebSocket.getConnection().isConnected()) {
                reconnectWS();
            }
        }

        Long time = new Date().getTime();

        // With loss at 0 and return at 90000 ms the gap exceeds 60000 and the map refreshes;
        // return at 30000 does not, and a first connection with no recorded loss never refreshes.
        if (sTimeLost != null &&
                time - sTimeLost > 60_000 &&
                mActivity != null) {
            mActivity.getMapFragment().refreshData();
        }

        sTimeLost = null;
    }

    private void onLostConnection() {
        sTimeLost = new Date().getTime();
    }

    private void reconnectWS() {
        try {
            WebSocket.reconnect();
        } catch (WebSocketException e) {
            Crashlytics.logException(e);
        }
    }

    public void setMainActivityHandler(MainActivity activity) {
        mActivity = activity;
    }
}
