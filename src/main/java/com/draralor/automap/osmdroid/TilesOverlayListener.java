/*
 * Callback for a confirmed single tap on the map view.
 */
package com.draralor.automap.osmdroid;

import android.view.MotionEvent;

import org.osmdroid.views.MapView;

public interface TilesOverlayListener {
    void onSingleTapConfirmed(MotionEvent e, MapView mapView);
}
