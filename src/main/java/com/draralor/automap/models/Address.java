package com.draralor.automap.models;

/**
 * One geocoding result for a coordinate; only its label is shown.
 */
public class Address {

    private String label;

    /**
     * Filled only by deserialization, since the class has no setter or constructor argument.
     */
    public String getLabel() {
        return label;
    }
}
