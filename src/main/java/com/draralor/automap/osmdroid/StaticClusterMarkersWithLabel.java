/*
 * Holds the markers of one cluster together with a separate display marker, which MarkerClusterer
 * draws and routes touches to. The constructor adds the first member, and getPosition averages the
 * members' coordinates to place the cluster.
 */
package com.draralor.automap.osmdroid;

import java.util.ArrayList;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;

public class StaticClusterMarkersWithLabel {
    protected ArrayList<MarkerWithLabel> mItems = new ArrayList<>();
    /**
     * Null until setMarker is called; MarkerClusterer.draw dereferences it for each cluster.
     */
    protected MarkerWithLabel mMarker;

    public StaticClusterMarkersWithLabel(MarkerWithLabel initialMarker) {
        add(initialMarker);
    }

    public GeoPoint getPosition() {
        // The sums are long because adding many E6 values near 180000000 would overflow an int;
        // e.g. latitudes 55000000 and 56000000 average to 55500000.
        long latSum = 0;
        long lonSum = 0;

        GeoPoint center;

        for (Marker currentMarker : mItems) {
            latSum += currentMarker.getPosition().getLatitudeE6();
            lonSum += currentMarker.getPosition().getLongitudeE6();
        }

        // Integer division truncates the average toward zero.
        long avgLat = latSum / mItems.size();
        long avgLon = lonSum / mItems.size();

        center = new GeoPoint(0, 0);
        center.setCoordsE6((int) avgLat, (int) avgLon);

        return center;
    }

    public int getSize(){
        return mItems.size();
    }

    public MarkerWithLabel getItem(int position) {
        return mItems.get(position);
    }

    public boolean add(MarkerWithLabel m) {
        return mItems.add(m);
    }

    public void setMarker(MarkerWithLabel m) {
        mMarker = m;
    }

    public MarkerWithLabel getMarker() {
        return mMarker;
    }
}
