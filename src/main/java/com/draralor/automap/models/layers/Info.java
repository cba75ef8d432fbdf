/*
 * Holds a layer's WMS type name and style and carries them through a Parcel; CREATOR rebuilds an
 * Info by reading the strings back in the order writeToParcel wrote them.
 */
package com.draralor.automap.models.layers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * WMS settings of a layer. Parcel order is typeName, then style.
 */
public class Info implements Parcelable {

    private String typeName;
    private String style;

    public String getTypeName() {
        return typeName;
    }

    public String getStyle() {
        return style;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.typeName);
        dest.writeString(this.style);
    }

    /**
     * Must read in the same order as writeToParcel; swapping the two reads would put the style
     * into typeName.
     */
    private Info(Parcel in) {
        this.typeName = in.readString();
        this.style = in.readString();
    }

    public static final Creator<Info> CREATOR = new Creator<Info>() {
        public Info createFromParcel(Parcel in) {
            return new Info(in);
        }

        public Info[] newArray(int size) {
            return new Info[size];
        }
    };
}
