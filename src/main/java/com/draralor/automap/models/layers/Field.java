/*
 * Describes one field of a layer: a name, a second name, an ordering number and two flags, plus
 * the id from Model. It can be passed between Android components as a Parcelable. writeToParcel
 * writes id, name, nameRu, order, title and view in that order, and the private constructor used
 * by CREATOR reads them back in the same sequence, so the two must change together.
 */
package com.draralor.automap.models.layers;

import android.os.Parcel;
import android.os.Parcelable;

import com.draralor.automap.models.Model;

public class Field extends Model implements Parcelable {
    private String name;
    private String nameRu;
    private Integer order;
    private Boolean title;
    private Boolean view;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameRu() {
        return nameRu;
    }

    public void setNameRu(String nameRu) {
        this.nameRu = nameRu;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Boolean isTitle() {
        return title;
    }

    public void setTitle(Boolean title) {
        this.title = title;
    }

    public Boolean isView() {
        return view;
    }

    public void setView(Boolean view) {
        this.view = view;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id, order, title and view are unboxed here, so each must be non-null before writing
        // or NullPointerException is thrown.
        dest.writeLong(this.getId());
        dest.writeString(this.name);
        dest.writeString(this.nameRu);
        dest.writeInt(this.order);
        // Booleans travel as one byte, 1 for true and 0 for false; the reader treats only 1 as
        // true.
        dest.writeByte((byte) (this.title ? 1 : 0));
        dest.writeByte((byte) (this.view ? 1 : 0));
    }

    private Field(Parcel in) {
        this.setId(in.readLong());
        this.setName(in.readString());
        this.setNameRu(in.readString());
        this.setOrder(in.readInt());
        this.setTitle(in.readByte() == 1);
        this.setView(in.readByte() == 1);
    }

    /**
     * Android uses this CREATOR to rebuild Field objects, including the elements of Layer's typed
     * fields list.
     */
    public static final Creator<Field>CREATOR = new Creator<Field>() {
        public Field createFromParcel(Parcel in) {
            return new Field(in);
        }

        public Field[] newArray(int size) {
            return new Field[size];
        }
    };
}
