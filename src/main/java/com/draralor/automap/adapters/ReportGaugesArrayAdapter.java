/*
 * Shows one row per gauge holding only its name, and sets the gauge as the row's tag. Two helpers
 * format a gauge's digital input as an on or off label and its update time as day, month and time
 * with seconds.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.models.Gauge;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportGaugesArrayAdapter extends ArrayAdapter<Gauge> {

    private List<Gauge> mList;
    private Activity mContext;

    public ReportGaugesArrayAdapter(Activity context, List<Gauge> list) {
        super(context, R.layout.list_item_car_report_gauge, list);

        mContext = context;
        mList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if( !mList.isEmpty() ) {
            Gauge item = mList.get(position);

            if (row == null) {
                LayoutInflater inflater = mContext.getLayoutInflater();
                row = inflater.inflate(R.layout.list_item_car_report_gauge, parent, false);
            }

            TextView gaugeName = row.findViewById(R.id.gaugeName);
            gaugeName.setText(item.getName());

            // The tag is rewritten on every bind, so a recycled row carries its current gauge.
            row.setTag(item);
        }

        return row;
    }

    /**
     * A null din is treated as false and then XORed with getDinInvert: din true with invert true
     * gives the off label, while din null with invert true gives the on label.
     */
    private String getGaugeDinValue(Gauge gauge) {
        Boolean din = gauge.getDin();
        din = din == null ? false : din;
        return mContext.getString( din ^ gauge.getDinInvert() ? R.string.on_label : R.string.off_label );
    }

    private String prepareUpdateTime(Gauge g) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm:ss");
        Long time = g.getUpdateData();

        // A null update time shows a horizontal bar (U+2015) instead of a date.
        return time == null ? "\u2015" : sdf.format(new Date(time)) ;
    }
}
