package com.draralor.automap.models;

/**
 * One reading of a gauge or of the speed: date as epoch milliseconds, and the value, where 1 means
 * "on" for a discrete gauge.
 */
public class GaugeHistory {

    private Long date;
    /**
     * Boxed, so unboxing a missing value or date throws.
     */
    private Double value;

    public Long getDate() {
        return date;
    }

    public Double getValue() {
        return value;
    }
}
