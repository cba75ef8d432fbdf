package com.draralor.automap.models.layers;

import com.draralor.automap.models.Model;

/**
 * File attached to a layer object. The url is a path on the server below "/geoportal".
 */
public class File {

    private Type type;
    private String url;

    public Type getType() {
        // Type adds nothing to Model, so only its id tells kinds apart.
        return type;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Kind of file, told apart by its id.
     */
    public static class Type extends Model {
    }
}
