package com.draralor.automap.models;

/**
 * Category of gauges, with the name localized by the server.
 */
public class GaugeCategory extends Model {

    private String name;

    /**
     * May be null, since nothing here sets it.
     */
    public String getName() {
        return name;
    }
}
