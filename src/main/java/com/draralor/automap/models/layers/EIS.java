package com.draralor.automap.models.layers;

import java.util.List;

/**
 * EIS data of one layer object: the files attached to it.
 */
public class EIS {

    private List<File> files;

    /**
     * Returns the list itself, so changes to it change this object.
     */
    public List<File> getFiles() {
        return files;
    }
}
