/*
 * Three display states of a map object, with int codes 0, 1 and 2.
 */
package com.draralor.automap.enums;

/**
 * Состояние объекта
 *
 * @see java.lang.Enum
 */

public enum  CarIconState {
    INACTIVE(0),
    ACTIVE(1),
    SELECTED(2);

    int value;

    CarIconState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
