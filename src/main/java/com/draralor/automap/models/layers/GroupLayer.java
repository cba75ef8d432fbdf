/*
 * Links a Layer to a group, with an order number and a group id, and can be sent through an
 * Android Parcel. The nested Layer is written through its own Parcelable logic, so parceling a
 * GroupLayer also writes the whole Layer, including its fields list.
 */
package com.draralor.automap.models.layers;

import android.os.Parcel;
import android.os.Parcelable;

import com.draralor.automap.models.Model;

/**
 * The parcel order is id, layer, order, then groupId; the constructor below reads them in the
 * same order.
 */
public class GroupLayer extends Model implements Parcelable {
    private Layer layer;
    private int order;
    private int groupId;

    public Layer getLayer() {
        return layer;
    }

    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags the value with its type, so a null id is written and later read back as
        // null, unlike the writeLong used in Field and Layer.
        dest.writeValue(this.getId());
        dest.writeParcelable(this.layer, flags);
        dest.writeInt(this.order);
        dest.writeInt(this.groupId);
    }

    private GroupLayer(Parcel in) {
        this.setId((Long) in.readValue(Long.class.getClassLoader()));
        // readParcelable needs Layer's class loader to find Layer's CREATOR from the class name
        // that writeParcelable stored.
        this.setLayer(in.readParcelable(Layer.class.getClassLoader()));
        this.setOrder(in.readInt());
        this.setGroupId(in.readInt());
    }

    public static final Creator<GroupLayer> CREATOR = new Creator<GroupLayer>() {
        public GroupLayer createFromParcel(Parcel source) {
            return new GroupLayer(source);
        }

        public GroupLayer[] newArray(int size) {
            return new GroupLayer[size];
        }
    };
}
