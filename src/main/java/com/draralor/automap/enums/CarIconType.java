/*
 * Two icon kinds, with int codes 0 and 1.
 */
package com.draralor.automap.enums;

public enum CarIconType {
    DIM_2(0),
    DIM_3(1);

    int value;

    CarIconType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
