/*
 * Callback with one no-argument method for when an info window opens.
 */
package com.draralor.automap.osmdroid;

public interface InfoWindowListener {
    void onOpen();
}
