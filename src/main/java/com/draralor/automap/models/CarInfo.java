/*
 * Holds one car's details: id, kmNextTo, mark, model, notes, custom field values and car number.
 * equals and hashCode use the same five fields, leaving out customFields and carNo, so two objects
 * that differ only in those are equal and hash alike.
 */
package com.draralor.automap.models;

import com.draralor.automap.models.storeModels.CarMark;
import com.draralor.automap.models.storeModels.CarModel;

import java.util.Map;

public class CarInfo {
    private Long carId;
    private Double kmNextTo;
    private CarMark mark;
    private CarModel model;
    private String notes;
    /**
     * Keyed by custom field name. CarSingle fills and clears this map through putCustomField and
     * removeCustomField, and nothing here ever creates it.
     */
    private Map<String, CustomFieldValue> customFields;
    private String carNo;

    public Long getCarId() {
        return carId;
    }

    public void setCarId(Long carId) {
        this.carId = carId;
    }

    public Double getKmNextTo() {
        return kmNextTo;
    }

    public void setKmNextTo(Double kmNextTo) {
        this.kmNextTo = kmNextTo;
    }

    public CarMark getMark() {
        return mark;
    }

    public void setMark(CarMark mark) {
        this.mark = mark;
    }

    public CarModel getModel() {
        return model;
    }

    public void setModel(CarModel model) {
        this.model = model;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Map<String, CustomFieldValue> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(Map<String, CustomFieldValue> customFields) {
        this.customFields = customFields;
    }

    public String getCarNo() {
        return carNo;
    }

    public void setCarNo(String carNo) {
        this.carNo = carNo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        // The classes must match exactly, so a subclass instance never equals a CarInfo.
        if (o == null || CarInfo.class != o.getClass()) {
            return false;
        }

        CarInfo carInfo = (CarInfo) o;

        // A field matches when both sides are null or equals() holds, and the first mismatch stops
        // evaluation.
        return (carId == null ? carInfo.carId == null : carId.equals(carInfo.carId))
                && (kmNextTo == null ? carInfo.kmNextTo == null : kmNextTo.equals(carInfo.kmNextTo))
                && (mark == null ? carInfo.mark == null : mark.equals(carInfo.mark))
                && (model == null ? carInfo.model == null : model.equals(carInfo.model))
                && (notes == null ? carInfo.notes == null : notes.equals(carInfo.notes));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Null fields add 0, and each step multiplies by 31 in a fixed field order. For example,
        // with only carId = 5 set the result is 5 × 31^4 = 4617605.
        int result = carId != null ? carId.hashCode() : 0;
        result = 31 * result + (kmNextTo != null ? kmNextTo.hashCode() : 0);
        result = 31 * result + (mark != null ? mark.hashCode() : 0);
        result = 31 * result + (model != null ? model.hashCode() : 0);
        result = 31 * result + (notes != null ? notes.hashCode() : 0);
        return result;
    }
}
