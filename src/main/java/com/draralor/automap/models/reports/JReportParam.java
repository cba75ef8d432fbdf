/*
 * ReportParameter subclass that adds no state. Its CREATOR builds JReportParam instances from a
 * Parcel by handing every field read to the ReportParameter constructor, so both types share one
 * Parcel layout.
 */
package com.draralor.automap.models.reports;

import android.os.Parcel;
import android.os.Parcelable;

public class JReportParam extends ReportParameter {
    public static final Parcelable.Creator<JReportParam> CREATOR = new Parcelable.Creator<JReportParam>() {
        public JReportParam createFromParcel(Parcel in) {
            return new JReportParam(in);
        }

        public JReportParam[] newArray(int size) {
            return new JReportParam[size];
        }
    };

    protected JReportParam(Parcel in) {
        super(in);
    }

}
