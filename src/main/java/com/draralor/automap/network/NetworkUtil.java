/*
 * Tells whether the device has a network connection, of which kind, and whether the GPS provider
 * is on. isOnline and getConnectivityStatusString both build on getConnectivityStatus: the first
 * compares its result with TYPE_NOT_CONNECTED, the second maps it to a message.
 */
package com.draralor.automap.network;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;

/**
 * Connectivity and GPS checks; the methods without a context use the application.
 */
public class NetworkUtil {

    /**
     * Codes returned by getConnectivityStatus; they are this class's own values, not
     * ConnectivityManager's type constants.
     */
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    public static boolean isOnline() {
        return getConnectivityStatus(AutomapApplication.get()) != TYPE_NOT_CONNECTED;
    }

    public static boolean isGPSEnabled() {
        LocationManager locationManager =
                (LocationManager) AutomapApplication.get().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * TYPE_NOT_CONNECTED without a connected network, TYPE_WIFI on Wi-Fi, TYPE_MOBILE on any other
     * network.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A network that exists but is still connecting counts as not connected.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
    }

    public static String getConnectivityStatusString(Context context) {
        switch (getConnectivityStatus(context)) {
            case TYPE_WIFI:
                return "Wifi enabled";
            case TYPE_MOBILE:
                return "Mobile data enabled";
            default:
                // Only the no-connection message comes from resources; the other two messages are
                // fixed English text.
                return context.getString(R.string.no_connection);
        }
    }
}
