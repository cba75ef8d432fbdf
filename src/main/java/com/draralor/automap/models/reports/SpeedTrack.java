package com.draralor.automap.models.reports;

import java.io.Serializable;

/**
 * One part of a track. The line is a GeoJSON LineString kept as text, and the dates are epoch
 * milliseconds.
 */
public class SpeedTrack implements Serializable {

    /**
     * Kept as raw GeoJSON text. String and Long fields keep the class Serializable.
     */
    private String line;
    private Long dateFrom;
    private Long dateTill;

    public String getLine() {
        return line;
    }

    public Long getDateFrom() {
        return dateFrom;
    }

    public Long getDateTill() {
        return dateTill;
    }
}
