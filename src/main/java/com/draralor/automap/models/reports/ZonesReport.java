package com.draralor.automap.models.reports;

import java.util.List;

/**
 * One zone entry or exit; the event id is the id of its event type. The date is in epoch
 * milliseconds.
 */
public class ZonesReport {

    /**
     * The id of the event type, not of this entry, so many entries can share it.
     */
    private Long eventId;
    private Point point;
    private String info;
    private Long date;

    public Long getEventId() {
        return eventId;
    }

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
         * Index 0 is longitude and index 1 is latitude.
         */
        private List<Double> coordinates;

        public List<Double> getCoordinates() {
            return coordinates;
        }
    }
}
