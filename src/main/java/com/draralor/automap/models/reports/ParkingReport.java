package com.draralor.automap.models.reports;

import java.util.List;

/**
 * One parking stop: where, a description, and when (epoch milliseconds).
 */
public class ParkingReport {

    private Point point;
    private String info;
    private Long date;

    public Point getPoint() {
        return point;
    }

    public String getInfo() {
        return info;
    }

    public Long getDate() {
        return date;
    }

    /**
     * GeoJSON point; the coordinates are longitude, then latitude.
     */
    public static class Point {

        /**
         * Index 0 is longitude and index 1 is latitude, the reverse of the usual lat, lng order.
         */
        private List<Double> coordinates;

        public List<Double> getCoordinates() {
            return coordinates;
        }
    }
}
