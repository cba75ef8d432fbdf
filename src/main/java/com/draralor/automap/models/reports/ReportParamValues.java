package com.draralor.automap.models.reports;

import com.draralor.automap.models.Model;

/**
 * One allowed value of a report parameter, offered from the server's list.
 */
public class ReportParamValues extends Model implements JReportParameterValue {

    private String name;

    @Override
    public String getName() {
        // Required by JReportParameterValue. May be null, since nothing here sets it.
        return name;
    }
}
