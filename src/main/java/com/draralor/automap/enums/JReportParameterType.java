/*
 * Data types of a report parameter, keyed by string.
 */
package com.draralor.automap.enums;

public enum JReportParameterType {
    TEXT("text"),
    INT("int"),
    NUM("num"),
    DATE("date");

    String type;

    JReportParameterType (String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Exact match over values(); any key not listed, including null, gives null.
     */
    public static JReportParameterType find(String type) {
        for (JReportParameterType item : values()) {
            if (item.getType().equals(type)) return item;
        }

        return null;
    }
}
