// Stand-in for osmbonuspack's MarkerInfoWindow: the InfoWindow a Marker opens, showing its layout
// as inflated; written from the app's callers.
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.views.MapView;

public class MarkerInfoWindow extends InfoWindow {

    public MarkerInfoWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
    }

    /**
     * Unlike osmbonuspack, nothing is filled from the marker.
     */
    @Override
    public void onOpen(Object item) {
        // The layout is shown as inflated; subclasses fill it from the marker.
    }

    @Override
    public void onClose() {
        // Nothing is held for the marker, so nothing is released.
    }
}
