/*
 * My-location overlay that hides the accuracy circle and, when enabled before any fix arrives,
 * shows the device's last known location instead.
 */
package com.draralor.automap.osmdroid;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.LocationUtils;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MyLocation extends MyLocationNewOverlay {

    public MyLocation(Context context, MapView mapView) {
        super(context, mapView);
    }

    public MyLocation(Context context, IMyLocationProvider myLocationProvider, MapView mapView) {
        super(context, myLocationProvider, mapView);
    }

    public MyLocation(IMyLocationProvider myLocationProvider, MapView mapView, ResourceProxy pResourceProxy) {
        super(myLocationProvider, mapView, pResourceProxy);

        // Alpha 0 makes the accuracy circle's fill invisible.
        mCirclePaint.setARGB(0, 51, 144, 197);
    }

    // falls back to the last known location when no location is available yet
    @Override
    public boolean enableMyLocation(IMyLocationProvider myLocationProvider) {

        // If the super call succeeds but there is no location yet, the last known location from
        // LocationManager is set and a redraw is posted; if there is none, false is returned even
        // though the super call succeeded.
        boolean result = super.enableMyLocation(myLocationProvider);

        if (result && getMyLocation() == null) {
            Location lastKnown = LocationUtils.getLastKnownLocation((LocationManager) mMapView.getContext().getSystemService(Context.LOCATION_SERVICE));
            if (lastKnown != null) {
                setLocation(lastKnown);
                mMapView.postInvalidate();
            } else {
                return false;
            }
        }

        return result;
    }
}
