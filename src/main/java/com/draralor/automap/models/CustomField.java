package com.draralor.automap.models;

/**
 * Definition of a custom car field. The format tells how a value is shown: "date" for a time in
 * milliseconds, "bool" for a flag, anything else for text.
 */
public class CustomField extends Model {

    private String name;
    /**
     * Boxed, so it may be null, and unboxing a null throws.
     */
    private Boolean visible;
    private String format;

    public String getName() {
        return name;
    }

    public Boolean getVisible() {
        return visible;
    }

    public String getFormat() {
        return format;
    }
}
