/*
 * Captures what the map showed at the moment of a touch: the view's pixel size, the visible
 * bounding box in degrees and the touch position in pixels, together with a list of layer ids. All
 * values are computed once in the constructor from the MapView and MotionEvent and stored in
 * private nested objects that have no getters.
 */
package com.draralor.automap.models.layers;

import android.view.MotionEvent;

import java.util.List;

import org.osmdroid.views.MapView;

public class LayerObjectsRequest {

    /*
    point: x, y - координаты нажатия в пикселях
     */

    private List<Long> layersId;
    private ScreenPixels size;
    private Extent extent;
    private Point point;

    public LayerObjectsRequest(List<Long> ids, MapView map, MotionEvent e){
        // Measured sizes are 0 until the view has gone through layout.
        int height = map.getMeasuredHeight();
        int width = map.getMeasuredWidth();

        double north = map.getBoundingBox().getLatNorthE6();
        // The bounding box gives microdegrees as int; dividing by 1E6 gives degrees, so 55750000
        // becomes 55.75.
        north = north/1E6;
        double south = map.getBoundingBox().getLatSouthE6();
        south = south/1E6;
        double east = map.getBoundingBox().getLonEastE6();
        east = east/1E6;
        double west = map.getBoundingBox().getLonWestE6();
        west = west/1E6;

        float x = e.getX();
        float y = e.getY();

        this.layersId = ids;
        this.size = new ScreenPixels(width, height);
        this.extent = new Extent(north, south, east, west);
        this.point = new Point(x, y);
    }

    private class ScreenPixels{
        private int width, height;
        private ScreenPixels(int width, int height){ this.width = width; this.height = height; }
    }

    private class Extent{
        private CompassCoords southWest, northEast;
        /**
         * The four edges are regrouped into two corners, south with west and north with east; in
         * CompassCoords the north field holds latitude and the east field holds longitude.
         */
        public Extent(double north, double south, double east, double west) {
            southWest = new  CompassCoords(south, west);
            northEast = new CompassCoords(north, east);
        }

        private class CompassCoords{
            private double north, east;
            private CompassCoords(double north, double east){ this.north = north; this.east = east; }
        }
    }

    private class Point{
        private float x, y;
        private Point(float x, float y){ this.x = x; this.y = y; }
    }
}
