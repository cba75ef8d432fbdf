/*
 * Callback for a loaded tile; LayerController's implementation invalidates the map on each
 * onTileLoad.
 */
package com.draralor.automap.osmdroid.Layers;

public interface TileLoaderListener {

    public void onTileLoad();
}
