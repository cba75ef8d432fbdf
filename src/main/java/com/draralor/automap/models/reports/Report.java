package com.draralor.automap.models.reports;

import android.os.Parcel;
import android.os.Parcelable;

import com.draralor.automap.models.Model;

/**
 * Base of the report kinds shown in the report lists. Parcel order is id, then name; subclasses
 * append their own fields after these.
 */
public abstract class Report extends Model implements Parcelable {

    private String name;

    /**
     * Protected so subclasses can read the shared fields before their own.
     */
    protected Report(Parcel in) {
        // Must stay first. JReport reads its type after these two fields, so any change here
        // shifts every subclass.
        setId(in.readLong());
        name = in.readString();
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // writeLong takes a primitive, so a null id throws here.
        parcel.writeLong(getId());
        parcel.writeString(name);
    }
}
