/*
 * Tile overlay that reports confirmed single taps to a TilesOverlayListener and owns the bubble
 * for the results. LayerController sets the listener, runs the lookup, then calls showInfoWindow
 * with the tap event and the JSON it got back. Built with the second constructor, it has no bubble
 * or MapView, so showInfoWindow returns early and the other bubble methods do nothing.
 */
package com.draralor.automap.osmdroid.Layers;

import android.content.Context;
import android.view.MotionEvent;

import com.draralor.automap.R;
import com.draralor.automap.osmdroid.InfoWindowListener;
import com.draralor.automap.osmdroid.TilesOverlayListener;

import org.json.JSONObject;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

public class MyTilesOverlay extends TilesOverlay {

    protected MyTilesOverlayInfoWindow mInfoWindow;
    private MapView mMapView;
    private TilesOverlayListener mListener;

    public MyTilesOverlay(MapTileProviderBase aTileProvider, Context ctx, MapView mapView, InfoWindowListener infoWindowListener) {
        super(aTileProvider, ctx);

        this.mMapView = mapView;

        mInfoWindow = new MyTilesOverlayInfoWindow(R.layout.bubble_layer_info, mapView, infoWindowListener);
    }

    public MyTilesOverlay(MapTileProviderBase aTileProvider, ResourceProxy pResourceProxy) {
        super(aTileProvider, pResourceProxy);
    }


    /**
     * Always returns true, so the tap counts as handled whether or not a listener is set.
     */
    @Override
    public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
        super.onSingleTapConfirmed(event, mapView);
        if (mListener != null) {
            mListener.onSingleTapConfirmed(event, mapView);
        }
        return true;
    }

    public void setOnTapListener(TilesOverlayListener listener) {
        this.mListener = listener;
    }

    /**
     * Запускает оверлей с информацией о слоях
     * @param moveMapToPoint - переместить ли карту к точке появления окна
     */
    public void showInfoWindow(MotionEvent event, JSONObject result, boolean moveMapToPoint) {
        // Null only when the overlay was built with the constructor that takes a ResourceProxy.
        if (mInfoWindow == null) {
            return;
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        // The tap's pixel position becomes a map point. E6 values are whole millionths of a
        // degree, so 55751244 / 1E6 gives 55.751244.
        GeoPoint currentPoint = (GeoPoint) mMapView.getProjection().fromPixels(x, y);
        double lng = currentPoint.getLongitudeE6() / 1E6;
        double lat = currentPoint.getLatitudeE6() / 1E6;

        GeoPoint geoPoint = new GeoPoint(lat, lng);
        // The bubble is anchored at the tapped point with no pixel offset.
        mInfoWindow.open(result, geoPoint, 0, 0);
        if (moveMapToPoint) {
            mMapView.getController().animateTo(currentPoint);
        }
    }

    public void hideInfoWindow() {
        if (mInfoWindow != null) {
            mInfoWindow.close();
        }
    }

    public boolean isInfoWindowShown() {
        return mInfoWindow != null && mInfoWindow.isOpen();
    }
}
