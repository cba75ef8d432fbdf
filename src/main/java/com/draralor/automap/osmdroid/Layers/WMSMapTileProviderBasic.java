package com.draralor.automap.osmdroid.Layers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.MapTileRequestState;

/**
 * Tile provider for the WMS layers that tells a listener each time a tile has loaded.
 */
public class WMSMapTileProviderBasic extends MapTileProviderBasic {

    private TileLoaderListener mTileLoadListener;

    public WMSMapTileProviderBasic(Context context) {
        super(context);
    }

    /**
     * Null removes the listener.
     */
    public void setTileLoadListener(TileLoaderListener listener) {
        mTileLoadListener = listener;
    }

    @Override
    public void mapTileRequestCompleted(MapTileRequestState aState, Drawable aDrawable) {
        // super runs first, so the tile is stored before the listener hears of it.
        super.mapTileRequestCompleted(aState, aDrawable);
        if (mTileLoadListener != null) {
            // Fires once for every completed tile, so filling a screen calls it many times.
            mTileLoadListener.onTileLoad();
        }
    }
}
