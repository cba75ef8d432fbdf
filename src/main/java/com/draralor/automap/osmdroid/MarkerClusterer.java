/*
 * Base overlay that groups markers into clusters and draws one marker per cluster. Subclasses
 * supply clusterer, which builds the cluster list, and renderer, which prepares each cluster's
 * display marker. draw runs both only when the zoom has changed and the map is not animating, then
 * draws every cluster's marker. Touch events go to the cluster markers in list order and stop at
 * the first one that consumes them.
 */
package com.draralor.automap.osmdroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

import com.draralor.automap.osmdroid.Layers.MarkerWrapper;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public abstract class MarkerClusterer extends Overlay {

    protected ArrayList<MarkerWrapper> mItems = new ArrayList<>();
    protected ArrayList<StaticClusterMarkersWithLabel> mClusters = new ArrayList<>();
    protected Bitmap mClusterIcon;
    protected Point mPoint = new Point();
    /**
     * No real zoom level equals -1, so the next draw reclusters whenever mLastZoomLevel holds it;
     * as the initial value it makes the first draw always cluster.
     */
    protected static final int FORCE_CLUSTERING = -1;
    protected int mLastZoomLevel = FORCE_CLUSTERING;

    public MarkerClusterer(Context ctx) {
        super(ctx);
    }

    public void setIcon(Bitmap icon) {
        mClusterIcon = icon;
    }

    /**
     * Adding an item does not trigger reclustering; call invalidate or wait for a zoom change.
     */
    public void add(MarkerWrapper m) {
        mItems.add(m);
    }

    /**
     * Force clustering on next draw
     */
    public void invalidate() {
        mLastZoomLevel = FORCE_CLUSTERING;
    }

    public MarkerWrapper getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Returns the backing list itself, so changes made by callers reach the next clustering.
     */
    public ArrayList<MarkerWrapper> getItems() {
        return mItems;
    }

    public abstract ArrayList<StaticClusterMarkersWithLabel> clusterer(MapView mapView);

    public abstract void renderer(ArrayList<StaticClusterMarkersWithLabel> clusters, Canvas canvas, MapView mapView);

    public abstract MarkerWrapper buildClusterMarker(StaticClusterMarkersWithLabel cluster, MapView mapView);

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        int zoom = mapView.getZoomLevel();

        // While the map animates, the previous clusters are drawn unchanged, and since
        // mLastZoomLevel is not updated, a later draw reclusters at the settled zoom.
        if (zoom != mLastZoomLevel && !mapView.isAnimating()) {

            mClusters = clusterer(mapView);
            renderer(mClusters, canvas, mapView);

            mLastZoomLevel = zoom;
        }

        // Every cluster needs its marker set by now, because getMarker() is dereferenced here.
        for (StaticClusterMarkersWithLabel c : mClusters) {
            c.getMarker().draw(canvas, mapView, shadow);
        }

    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
        for (StaticClusterMarkersWithLabel c : mClusters) {
            if (c.getMarker().onSingleTapConfirmed(event, mapView)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onLongPress(final MotionEvent event, final MapView mapView) {
        for (StaticClusterMarkersWithLabel c : mClusters) {
            if (c.getMarker().onLongPress(event, mapView)){
                return true;
            }
        }
        return false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        for (StaticClusterMarkersWithLabel c : mClusters) {
            if (c.getMarker().onTouchEvent(event, mapView)){
                return true;
            }
        }
        return false;
    }
}
