/*
 * Report kinds with int ids; EXTERNAL uses 99 rather than the next number.
 */
package com.draralor.automap.enums;

public enum JReportType {
    CAR(1),
    CARS_GROUPS(2),
    CARS_LIST(3),
    EXTERNAL(99);

    int type;

    JReportType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns the constant whose id equals type, or null, so find(4) is null.
     */
    public static JReportType find(int type) {
        for (JReportType item : JReportType.values()) {
            if (item.getType() == type)
                return item;
        }
        return null;
    }
}
