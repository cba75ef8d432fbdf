/*
 * Plain data holder with a carId, carNo and carName strings, a dataFrom and dataTill pair of Long
 * values, info and gauge fields, a glonassId, an eventId and a notifiable flag. It has only
 * getters and setters and does no checking of any value.
 */
package com.draralor.automap.models.storeModels;

import com.draralor.automap.models.Model;

public class Event extends Model {

    /**
     * carId, carNo and carName are separate fields, and nothing here keeps them consistent with
     * each other or with a Car object.
     */
    private Long carId;
    private String carNo;
    private String carName;
    /**
     * dataFrom and dataTill are independent Long values, and no code here checks that one comes
     * before the other or that either is set.
     */
    private Long dataFrom;
    private Long dataTill;
    private String info;
    private String gaugeInfo;
    private Long gaugeId;
    private Long glonassId;
    private Long eventId;

    public Long getDataFrom() {
        return dataFrom;
    }

    public void setDataFrom(Long dataFrom) {
        this.dataFrom = dataFrom;
    }

    public Long getDataTill() {
        return dataTill;
    }

    public void setDataTill(Long dataTill) {
        this.dataTill = dataTill;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getGaugeInfo() {
        return gaugeInfo;
    }

    public void setGaugeInfo(String gaugeInfo) {
        this.gaugeInfo = gaugeInfo;
    }

    public Long getGaugeId() {
        return gaugeId;
    }

    public void setGaugeId(Long gaugeId) {
        this.gaugeId = gaugeId;
    }

    public Long getGlonassId() {
        return glonassId;
    }

    public void setGlonassId(Long glonassId) {
        this.glonassId = glonassId;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    /**
     * Declared among the methods rather than with the other fields, but it behaves like them: a
     * boxed Boolean that stays null until it is set.
     */
    private Boolean notifiable;

    public Boolean getNotifiable() {
        return notifiable;
    }

    public void setNotifiable(Boolean notifiable) {
        this.notifiable = notifiable;
    }

    public Long getCarId() {
        return carId;
    }

    public void setCarId(Long carId) {
        this.carId = carId;
    }

    public String getCarNo() {
        return carNo;
    }

    public void setCarNo(String carNo) {
        this.carNo = carNo;
    }

    public String getCarName() {
        return carName;
    }

    public void setCarName(String carName) {
        this.carName = carName;
    }
}
