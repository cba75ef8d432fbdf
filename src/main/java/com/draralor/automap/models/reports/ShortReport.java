/*
 * Plain holder of five Double values named length, gpsAvg, glonassAvg, fuel and motorHours, with a
 * getter and setter for each. It is neither Serializable nor Parcelable and contains no logic.
 */
package com.draralor.automap.models.reports;

public class ShortReport {
    /**
     * Each value is a boxed Double, so it stays null until it is set.
     */
    private Double length;
    private Double gpsAvg;
    private Double glonassAvg;
    private Double fuel;
    private Double motorHours;

    public Double getLength() {
        return length;
    }

    public void setLength(Double length) {
        this.length = length;
    }

    public Double getGpsAvg() {
        return gpsAvg;
    }

    public void setGpsAvg(Double gpsAvg) {
        this.gpsAvg = gpsAvg;
    }

    public Double getGlonassAvg() {
        return glonassAvg;
    }

    public void setGlonassAvg(Double glonassAvg) {
        this.glonassAvg = glonassAvg;
    }

    public Double getFuel() {
        return fuel;
    }

    public void setFuel(Double fuel) {
        this.fuel = fuel;
    }

    public Double getMotorHours() {
        return motorHours;
    }

    public void setMotorHours(Double motorHours) {
        this.motorHours = motorHours;
    }
}
