/*
 * Callback that Store.setReady(true) calls on the calling thread.
 */
package com.draralor.automap.stores;

public interface StoreIsReadyListener {
    void onReady();
}
