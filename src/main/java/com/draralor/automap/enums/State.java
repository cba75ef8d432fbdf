package com.draralor.automap.enums;

/**
 * Selection state of an organization's groups: all of them, none, or only some selected.
 */
public enum State {
    SELECTED_ALL,
    NOT_SELECTED,
    /**
     * Some groups but not all are selected; for onCheckedAll this counts as selected.
     */
    SELECTED_NOT_ALL
}
