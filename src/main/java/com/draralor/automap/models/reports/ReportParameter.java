/*
 * Parcelable report parameter with three text fields, two flags and an integer order, and
 * subclasses extend it by appending their own fields. writeToParcel and the protected Parcel
 * constructor must keep the same field order: id, description, type, name, prompt, lib, order.
 */
package com.draralor.automap.models.reports;

import android.os.Parcel;
import android.os.Parcelable;

import com.draralor.automap.models.Model;

public class ReportParameter extends Model implements Parcelable {
    private String description;
    private String type;
    private String name;
    private boolean prompt;
    private boolean lib;
    private int order;

    /**
     * Rebuilds only the base type. Each subclass declares its own CREATOR so that a Parcel holding
     * its extra fields is read by the matching constructor.
     */
    public static final Parcelable.Creator<ReportParameter> CREATOR = new Parcelable.Creator<ReportParameter>() {
        public ReportParameter createFromParcel(android.os.Parcel in) {
            return new ReportParameter(in);
        }

        public ReportParameter[] newArray(int size) {
            return new ReportParameter[size];
        }
    };

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getPrompt() {
        return prompt;
    }

    public void setPrompt(boolean prompt) {
        this.prompt = prompt;
    }


    public boolean getLib() {
        return lib;
    }

    public void setLib(boolean lib) {
        this.lib = lib;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(getId());
        parcel.writeString(description);
        parcel.writeString(type);
        parcel.writeString(name);
        // Each boolean travels as one byte, 1 for true and 0 for false, and the constructor turns
        // any nonzero byte back into true.
        parcel.writeByte((byte) (prompt ? 1 : 0));
        parcel.writeByte((byte) (lib ? 1 : 0));
        parcel.writeInt(order);
    }

    /**
     * Protected so that a subclass can call super(in) first and then read the fields it appended
     * after these seven.
     */
    protected ReportParameter(Parcel in) {
        setId(in.readLong());
        setDescription(in.readString());
        setType(in.readString());
        setName(in.readString());
        setPrompt(in.readByte() != 0);
        setLib(in.readByte() != 0);
        setOrder(in.readInt());
    }


}
