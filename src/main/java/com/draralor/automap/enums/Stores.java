/*
 * Lists each kind of data store with a string alias and the class that implements it.
 * StoreManager.getStore takes these constants, and callers cast the result to the paired class, as
 * with CARS and Cars in CarsTimers or EVENTS and Events in CarEventsFragment.
 */
package com.draralor.automap.enums;

import com.draralor.automap.stores.CarModels;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.Events;
import com.draralor.automap.stores.EventsTypes;
import com.draralor.automap.stores.GaugeCategories;
import com.draralor.automap.stores.Groups;
import com.draralor.automap.stores.GroupsLayers;
import com.draralor.automap.stores.Icons;
import com.draralor.automap.stores.Marks;
import com.draralor.automap.stores.Organizations;
import com.draralor.automap.stores.Tags;

public enum Stores {
    CARS("cars", Cars.class),
    TAGS("tags", Tags.class),
    MARKS("marks", Marks.class),
    ICONS("icons", Icons.class),
    GROUPS("groups", Groups.class),
    EVENTS("events", Events.class),
    CAR_MODELS("carModels", CarModels.class),
    EVENTS_TYPES("eventsTypes", EventsTypes.class),
    GROUPS_LAYERS("groupsLayers", GroupsLayers.class),
    ORGANIZATIONS("organizations", Organizations.class),
    GAUGE_CATEGORIES("gaugeCategories", GaugeCategories.class);

    private final String alias;
    /**
     * Raw Class type: the constant gives no compile-time link to the store's type, so results
     * still need a cast at the call site.
     */
    private final Class storeClass;

    Stores(String alias, Class storeClass) {
        this.alias = alias;
        this.storeClass = storeClass;
    }


    public Class getStoreClass() {
        return storeClass;
    }

    public String getAlias() {
        return alias;
    }
}
