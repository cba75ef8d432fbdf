package com.draralor.automap.models.storeModels;

import com.draralor.automap.models.Model;

/**
 * Car icon description: its type (see CarIconType) and when its images last changed, in epoch
 * milliseconds.
 */
public class Icon extends Model {

    private Integer type;
    /**
     * Compare it with an earlier value to see whether the icon's images changed.
     */
    private Long dateUpdate;

    public Integer getType() {
        return type;
    }

    public Long getDateUpdate() {
        return dateUpdate;
    }
}
