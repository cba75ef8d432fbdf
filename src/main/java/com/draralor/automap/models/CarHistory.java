package com.draralor.automap.models;

/**
 * One recorded position of a car: coordinates in degrees, direction in degrees, odometer in
 * metres, data as epoch milliseconds and speed in km/h.
 */
public class CarHistory {

    /**
     * Every field is boxed, so any of them may be null, and unboxing a missing one throws.
     */
    private Double lat;
    private Double lng;
    private Integer direction;
    private Integer odometr;
    private Long data;
    private Double speed;

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public Integer getDirection() {
        return direction;
    }

    public Integer getOdometr() {
        return odometr;
    }

    public Long getData() {
        return data;
    }

    public Double getSpeed() {
        return speed;
    }
}
