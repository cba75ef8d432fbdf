// Stand-in for osmbonuspack's InfoWindow: a view inflated from a layout that opens on the MapView
// at a geo position (MapView.LayoutParams) and closes again; written from the app's callers.
package org.osmdroid.bonuspack.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public abstract class InfoWindow {

    protected View mView;
    protected MapView mMapView;
    private boolean mIsOpen;

    public InfoWindow(int layoutResId, MapView mapView) {
        mMapView = mapView;
        // A tap on this view does not close it here, unlike osmbonuspack's InfoWindow.
        mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, null);
    }

    public View getView() {
        return mView;
    }

    /**
     * Shows the window for the item, its bottom centre at the position moved by the offsets in
     * pixels. A window open elsewhere is closed first.
     */
    public void open(Object item, GeoPoint position, int offsetX, int offsetY) {
        close();
        onOpen(item);
        MapView.LayoutParams lp = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, position, MapView.LayoutParams.BOTTOM_CENTER,
                offsetX, offsetY);
        mMapView.addView(mView, lp);
        mIsOpen = true;
    }

    public void close() {
        if (mIsOpen) {
            mIsOpen = false;
            mMapView.removeView(mView);
            onClose();
        }
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    public abstract void onOpen(Object item);

    public abstract void onClose();
}
