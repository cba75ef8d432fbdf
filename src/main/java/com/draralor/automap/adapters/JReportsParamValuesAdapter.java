/*
 * An adapter that shows each parameter value's name in a recycled list_item_jreport_param_value
 * row; only the text changes on each bind. The position indexes the list that was passed to the
 * constructor.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.models.reports.JReportParameterValue;

import java.util.List;

/**
 * Rows are the values a report parameter can take (cars, groups or server list values), shown by
 * name.
 */
public class JReportsParamValuesAdapter extends ArrayAdapter<JReportParameterValue> {

    private List<JReportParameterValue> mList;
    private Activity mContext;

    public JReportsParamValuesAdapter(Activity context, List<JReportParameterValue> list) {
        super(context, R.layout.list_item_jreport_param_value, list);

        mContext = context;
        mList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            row = inflater.inflate(R.layout.list_item_jreport_param_value, parent, false);
        }

        TextView name = row.findViewById(R.id.paramValueName);
        // Nothing is stored in the row tag, so a click handler has to get the value by its
        // position.
        name.setText(mList.get(position).getName());

        return row;
    }
}
