package com.draralor.automap.models;

/**
 * Value of one custom field of a car, keyed in CarInfo by the field name. Parsed values are a
 * Double, a Boolean or a String.
 */
public class CustomFieldValue {

    private Long fieldId;
    /**
     * Typed Object, so callers check the runtime type before use. It may also be null.
     */
    private Object value;

    public CustomFieldValue() {
    }

    public CustomFieldValue(Long fieldId, Object value) {
        this.fieldId = fieldId;
        this.value = value;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public Object getValue() {
        return value;
    }
}
