package com.draralor.automap.models.reports;

import java.util.List;

/**
 * One loss of signal. The line runs from where the signal was lost to where it came back; the
 * date is when it was lost and the duration how long it lasted, both in milliseconds.
 */
public class NoSignalReport {

    private Line line;
    private Long date;
    private Long duration;

    public Line getLine() {
        return line;
    }

    public Long getDate() {
        return date;
    }

    /**
     * In milliseconds, so 90000 is a minute and a half.
     */
    public Long getDuration() {
        return duration;
    }

    /**
     * GeoJSON line string; each coordinate is longitude, then latitude.
     */
    public static class Line {

        /**
         * The points are in order: get(0) is where the signal was lost, the last is where it came
         * back.
         */
        private List<List<Double>> coordinates;

        public List<List<Double>> getCoordinates() {
            return coordinates;
        }
    }
}
