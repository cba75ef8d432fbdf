/*
 * Mutable data record holding a car id, other identifiers, a port, a name, category and type ids,
 * digital and analog state, analog limits and step, and two alarm flags, plus the id inherited
 * from Model. It has no logic of its own: every getter returns the stored field and every setter
 * replaces it, with no checks between related values.
 */
package com.draralor.automap.models;

import java.io.Serializable;

/**
 * Every field uses a wrapper type, so any of them can be null when a source leaves it out;
 * unboxing such a getter result, for example in if (gauge.getDin()), throws NullPointerException.
 */
public class Gauge extends Model implements Serializable {
    private Long carId;
    private Long glonassId;
    private Integer port;
    private String name;
    private Long categoryId;
    private Long typeId;
    private Boolean analogToDin;
    private Boolean din;
    private Boolean dinInvert;
    /**
     * The analog reading is a Double while its limits and step below are Long, so comparing them
     * mixes floating and integer values.
     */
    private Double analog;
    private Long updateData;
    private Long analogMin;
    private Long analogMax;
    private Long analogStep;
    /**
     * The alarm flags are stored independently of din and analog; nothing in this class derives
     * one from the other.
     */
    private Boolean analogAlarm;
    private Boolean dinAlarm;

    public Long getCarId() {
        return carId;
    }

    public void setCarId(Long carId) {
        this.carId = carId;
    }

    public Long getGlonassId() {
        return glonassId;
    }

    public void setGlonassId(Long glonassId) {
        this.glonassId = glonassId;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public Boolean getAnalogToDin() {
        return analogToDin;
    }

    public void setAnalogToDin(Boolean analogToDin) {
        this.analogToDin = analogToDin;
    }

    public Boolean getDin() {
        return din;
    }

    public void setDin(Boolean din) {
        this.din = din;
    }

    public Boolean getDinInvert() {
        return dinInvert;
    }

    public void setDinInvert(Boolean dinInvert) {
        this.dinInvert = dinInvert;
    }

    public Double getAnalog() {
        return analog;
    }

    public void setAnalog(Double analog) {
        this.analog = analog;
    }

    public Long getUpdateData() {
        return updateData;
    }

    public void setUpdateData(Long updateData) {
        this.updateData = updateData;
    }

    public Long getAnalogMin() {
        return analogMin;
    }

    public void setAnalogMin(Long analogMin) {
        this.analogMin = analogMin;
    }

    public Long getAnalogMax() {
        return analogMax;
    }

    public void setAnalogMax(Long analogMax) {
        this.analogMax = analogMax;
    }

    public Long getAnalogStep() {
        return analogStep;
    }

    public void setAnalogStep(Long analogStep) {
        this.analogStep = analogStep;
    }

    public Boolean getAnalogAlarm() {
        return analogAlarm;
    }

    public void setAnalogAlarm(Boolean analogAlarm) {
        this.analogAlarm = analogAlarm;
    }

    public Boolean getDinAlarm() {
        return dinAlarm;
    }

    public void setDinAlarm(Boolean dinAlarm) {
        this.dinAlarm = dinAlarm;
    }
}
