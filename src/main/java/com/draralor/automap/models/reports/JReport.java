/*
 * Adds a numeric type to a Report and carries it through a Parcel: the superclass writes and reads
 * its id and name first, then this class appends or reads the type.
 */
package com.draralor.automap.models.reports;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Report with a type code (see JReportType); the type is parcelled after the Report fields.
 */
public class JReport extends Report {

    private int type;

    public static final Parcelable.Creator<JReport> CREATOR = new Parcelable.Creator<JReport>() {
        public JReport createFromParcel(Parcel in) {
            return new JReport(in);
        }

        public JReport[] newArray(int size) {
            return new JReport[size];
        }
    };

    private JReport(Parcel in) {
        // super(in) must run first, so the parcel position is past the Report fields when the type
        // is read.
        super(in);
        type = in.readInt();
    }

    public int getType() {
        return type;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(type);
    }
}
