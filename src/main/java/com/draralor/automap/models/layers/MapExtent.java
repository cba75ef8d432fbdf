package com.draralor.automap.models.layers;

/**
 * Map extent object sent with the layer groups; the app reads none of its values.
 */
public class MapExtent {
}
