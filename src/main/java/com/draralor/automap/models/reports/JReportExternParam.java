/*
 * ReportParameter that also carries a sourceQuery string, which is parcelled after all the
 * inherited fields.
 */
package com.draralor.automap.models.reports;

import android.os.Parcel;
import android.os.Parcelable;

public class JReportExternParam extends ReportParameter {
    private String sourceQuery;

    public static final Parcelable.Creator<JReportExternParam> CREATOR = new Parcelable.Creator<JReportExternParam>() {
        public JReportExternParam createFromParcel(Parcel in) {
            return new JReportExternParam(in);
        }

        public JReportExternParam[] newArray(int size) {
            return new JReportExternParam[size];
        }
    };

    private JReportExternParam(Parcel in) {
        super(in);
        // This read must come after super(in) has consumed the base fields, because writeToParcel
        // writes sourceQuery last. Swapping either order misaligns every later read from the
        // Parcel.
        setSourceQuery(in.readString());
    }

    public String getSourceQuery() {
        return sourceQuery;
    }

    public void setSourceQuery(String sourceQuery) {
        this.sourceQuery = sourceQuery;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(sourceQuery);
    }
}
