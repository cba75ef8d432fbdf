/*
 * Exposes Marker's static default info window and icon so cleanDefaults() can clear them.
 */
package com.draralor.automap.osmdroid.Layers;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;

public class MarkerWrapper extends Marker {

    public MarkerWrapper(MapView mapView) {
        super(mapView);
    }

    public static void cleanDefaults() {
        mDefaultInfoWindow = null;
        mDefaultIcon = null;
    }
}
