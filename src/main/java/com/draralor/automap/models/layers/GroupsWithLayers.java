/*
 * Pairs a map extent with a list of group entries; both start null and change only through the
 * setters, and the getter returns the stored list itself.
 */
package com.draralor.automap.models.layers;

import com.draralor.automap.models.storeModels.GroupLayers;

import java.util.ArrayList;

public class GroupsWithLayers {

    private MapExtent mapExtent;
    private ArrayList<GroupLayers> groups;

    public MapExtent getMapExtent() {
        return mapExtent;
    }

    public void setMapExtent(MapExtent mapExtent) {
        this.mapExtent = mapExtent;
    }

    public ArrayList<GroupLayers> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<GroupLayers> groups) {
        this.groups = groups;
    }
}
