package com.draralor.automap.osmdroid.Layers;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Tile source for a WMS GetMap URL in EPSG:900913. The base URL ends with "bbox=", and each tile
 * appends its box in metres as "minX,minY,maxX,maxY".
 */
public class WMSTileSource extends OnlineTileSourceBase {

    /**
     * Half the length of the equator in metres, the extent of the projection on each side of 0.
     */
    private static final double ORIGIN_SHIFT = 20037508.342789244;

    public WMSTileSource(String name, int zoomMinLevel, int zoomMaxLevel, int tileSizePixels,
                         String imageFilenameEnding, String baseUrl) {
        super(name, zoomMinLevel, zoomMaxLevel, tileSizePixels, imageFilenameEnding, new String[]{baseUrl});
    }

    /**
     * Tile x counts east from -ORIGIN_SHIFT and tile y counts south from +ORIGIN_SHIFT; at zoom z
     * a tile is 2 * ORIGIN_SHIFT / 2^z metres wide.
     */
    @Override
    public String getTileURLString(MapTile tile) {
        // At zoom 0 one tile spans 40075016.69 m, and at zoom 1 each tile spans 20037508.34 m. The
        // int shift holds up to zoom 30.
        double tileSize = 2 * ORIGIN_SHIFT / (1 << tile.getZoomLevel());
        double minX = tile.getX() * tileSize - ORIGIN_SHIFT;
        double maxX = (tile.getX() + 1) * tileSize - ORIGIN_SHIFT;
        // The y axis is flipped: row 0 lies at the northern edge, so maxY comes from y and minY
        // from y + 1. At zoom 1, tile (0, 0) spans x from -20037508.34 to 0 and y from 0 to
        // 20037508.34.
        double maxY = ORIGIN_SHIFT - tile.getY() * tileSize;
        double minY = ORIGIN_SHIFT - (tile.getY() + 1) * tileSize;
        return getBaseUrl() + minX + "," + minY + "," + maxX + "," + maxY;
    }
}
