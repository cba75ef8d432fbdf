package com.draralor.automap.stores;

/**
 * Called once every store reports ready, as the name says; the shown stores only use the per-store
 * listener.
 */
public interface AllStoresIsReadyListener {
    /**
     * Обработчик - наблюдатель за готовностью всех хранилищ.
     */
    void onReady();
}
