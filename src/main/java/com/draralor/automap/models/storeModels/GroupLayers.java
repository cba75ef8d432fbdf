/*
 * Named, ordered collection of GroupLayer entries that can pass through an Android Parcel.
 * writeToParcel writes the id, name and order, then the list as a typed list. The private
 * constructor reads them back in the same order and rebuilds each entry with GroupLayer.CREATOR.
 */
package com.draralor.automap.models.storeModels;

import android.os.Parcel;
import android.os.Parcelable;

import com.draralor.automap.models.Model;
import com.draralor.automap.models.layers.GroupLayer;

import java.util.ArrayList;
import java.util.List;

public class GroupLayers extends Model implements Parcelable {
    private String name;
    private int order;
    private List<GroupLayer> groupLayers;


    public static final Parcelable.Creator<GroupLayers> CREATOR = new Parcelable.Creator<GroupLayers>() {
        public GroupLayers createFromParcel(Parcel in) {
            return new GroupLayers(in);
        }

        public GroupLayers[] newArray(int size) {
            return new GroupLayers[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<GroupLayer> getGroupLayers() {
        return groupLayers;
    }

    public void setGroupLayers(List<GroupLayer> groupLayers) {
        this.groupLayers = groupLayers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int i) {
        parcel.writeLong(getId());
        parcel.writeString(name);
        parcel.writeInt(order);
        // writeTypedList writes the count and then each GroupLayer through its own writeToParcel,
        // so GroupLayer must keep its write order in step with its CREATOR.
        parcel.writeTypedList(groupLayers);
    }

    private GroupLayers (android.os.Parcel in) {
        setId(in.readLong());
        setName(in.readString());
        setOrder(in.readInt());
        // readTypedList fills a list that already exists, so an empty ArrayList is created first.
        // As a result groupLayers is never null after unparcelling.
        groupLayers = new ArrayList<>();
        in.readTypedList(groupLayers, GroupLayer.CREATOR);
    }
}
