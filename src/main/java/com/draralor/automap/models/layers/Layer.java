/*
 * Describes a map layer: a name, an editable flag, a list of Field entries, an Info object and a
 * selection flag, plus Model's id. It travels between Android components as a Parcelable.
 * writeToParcel and the private parcel constructor use the same order of id, name, isEditable,
 * fields, info and selected, so any new field must be added to both at the same position.
 */
package com.draralor.automap.models.layers;

import android.os.Parcel;
import android.os.Parcelable;

import com.draralor.automap.models.Model;

import java.util.ArrayList;
import java.util.List;

public class Layer extends Model implements Parcelable {
    private String name;
    private Boolean isEditable;
    private List<Field> fields;
    private Info info;
    /**
     * Starts false and is parceled with the rest, so a selection set on one side survives the
     * trip.
     */
    private boolean selected = false;

    private Layer(Parcel in) {
        this.setId(in.readLong());
        this.setName(in.readString());
        this.setIsEditable(in.readByte() == 1);
        // readTypedList fills a list it is given instead of returning one, so a new ArrayList is
        // created first; Field.CREATOR rebuilds each element.
        this.fields = new ArrayList<Field>();
        in.readTypedList(fields, Field.CREATOR);
        this.setInfo(in.readParcelable(Info.class.getClassLoader()));
        this.setSelected(in.readByte() == 1);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getIsEditable() {
        return isEditable;
    }

    public void setIsEditable(Boolean isEditable) {
        this.isEditable = isEditable;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.getId());
        dest.writeString(this.name);
        // isEditable and the id are unboxed here, so both must be non-null when a Layer is
        // parceled.
        dest.writeByte((byte) (this.isEditable ? 1 : 0));
        // writeTypedList writes the list size followed by each Field through its own
        // writeToParcel.
        dest.writeTypedList(fields);
        dest.writeParcelable(this.info, flags);
        dest.writeByte((byte) (this.selected ? 1 : 0));
    }

    public static final Creator<Layer>CREATOR = new Creator<Layer>() {
        public Layer createFromParcel(Parcel in) {
            return new Layer(in);
        }

        public Layer[] newArray(int size) {
            return new Layer[size];
        }
    };
}
