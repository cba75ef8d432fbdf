/*
 * Parcelable organization record with a name, three ints named active, total and color, a
 * selection State that starts as SELECTED_ALL, and a mapExtent string. writeToParcel and the
 * protected Parcel constructor handle the fields in the same order. Both use the inherited _id
 * directly rather than going through getId or setId.
 */
package com.draralor.automap.models.storeModels;

import android.os.Parcel;
import android.os.Parcelable;

import com.draralor.automap.enums.State;
import com.draralor.automap.models.Model;

public class Organization extends Model implements Parcelable {

    private String name;
    private int active;
    private int total;
    private int color;
    /**
     * Every Organization built with the no-arg constructor starts fully selected until setSelected
     * changes it. A parcelled copy instead takes whatever value was written, including null.
     */
    private State selected = State.SELECTED_ALL;
    private String mapExtent;

    public static final Parcelable.Creator<Organization> CREATOR = new Parcelable.Creator<Organization>() {
        public Organization createFromParcel(Parcel in) {
            return new Organization(in);
        }

        public Organization[] newArray(int size) {
            return new Organization[size];
        }
    };

    public Organization() {
        super();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getMapExtent() {
        return mapExtent;
    }

    public void setMapExtent(String mapExtent) {
        this.mapExtent = mapExtent;
    }

    public State getSelected() {
        return selected;
    }

    public void setSelected(State selected) {
        this.selected = selected;
    }

    protected Organization(Parcel in) {
        _id = in.readLong();
        name = in.readString();
        active = in.readInt();
        total = in.readInt();
        color = in.readInt();
        // readValue returns an Object, so the cast recovers the State that writeValue stored, and
        // the class loader lets the Parcel resolve the State type. A null written here reads back
        // as null.
        selected = (State) in.readValue(State.class.getClassLoader());
        mapExtent = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // _id is unboxed into a primitive long here, so it must be set before parcelling.
        parcel.writeLong(_id);
        parcel.writeString(name);
        parcel.writeInt(active);
        parcel.writeInt(total);
        parcel.writeInt(color);
        parcel.writeValue(selected);
        parcel.writeString(mapExtent);
    }
}
