package com.draralor.automap.adapters;

/**
 * Tells the organizations list owner whether every organization is now selected.
 */
public interface CheckBoxListListener {

    /**
     * No organization is left unselected; partly selected ones count as selected.
     */
    void onCheckedAll();

    /**
     * At least one organization is not selected.
     */
    void onCheck();
}
