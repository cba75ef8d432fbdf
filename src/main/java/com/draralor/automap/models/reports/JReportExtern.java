/*
 * Parcelable report type that adds no fields of its own. Its CREATOR builds instances by passing
 * the Parcel straight to the Report superclass constructor, which does all the reading.
 */
package com.draralor.automap.models.reports;

import android.os.Parcel;
import android.os.Parcelable;

public class JReportExtern extends Report {

    public static final Parcelable.Creator<JReportExtern> CREATOR = new Parcelable.Creator<JReportExtern>() {
        public JReportExtern createFromParcel(Parcel in) {
            return new JReportExtern(in);
        }

        public JReportExtern[] newArray(int size) {
            return new JReportExtern[size];
        }
    };

    private JReportExtern(Parcel in) {
        super(in);
    }
}
