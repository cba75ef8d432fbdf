/*
 * Sources of a report parameter's values, keyed by lowercase string; find matches exactly,
 * case-sensitive, and gives null otherwise.
 */
package com.draralor.automap.enums;

public enum JReportParamValueType {
    LIB("lib"),
    EXTERN_LIB("extern_lib"),
    CARS("cars"),
    GROUPS("groups");

    String type;

    JReportParamValueType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static JReportParamValueType find(String type) {
        for (JReportParamValueType item : JReportParamValueType.values()) {
            if(item.getType().equals(type))
                return item;
        }

        return null;
    }
}
