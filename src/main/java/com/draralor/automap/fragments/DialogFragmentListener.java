/*
 * Callback interface with one method, onCancel, that takes no arguments.
 */
package com.draralor.automap.fragments;

public interface DialogFragmentListener {
    void onCancel();
}
