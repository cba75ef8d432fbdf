/*
 * Shows a gauge's history as table rows giving a date and time and an on or off value, on
 * alternating white and gray backgrounds. invertColors is set once, from the list size, so that
 * the last row is always gray. For an even count the last index is odd and gets gray without
 * inversion. For an odd count the last index is even, and inversion turns it gray.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.models.GaugeHistory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportGaugesTableArrayAdapter extends ArrayAdapter<GaugeHistory> {

    private List<GaugeHistory> mList;
    private Activity mContext;

    private int[] colors;
    private boolean invertColors;

    public ReportGaugesTableArrayAdapter(Activity context, List<GaugeHistory> list) {
        super(context, R.layout.list_item_car_report_gauge_table, list);

        mContext = context;
        mList = list;

        colors = new int[] { mContext.getResources().getColor(R.color.white), mContext.getResources().getColor(R.color.gray)};
        // The size is read only here, so later changes to the list's length do not update the
        // striping.
        invertColors = mList.size() % 2 != 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if( !mList.isEmpty() ) {
            GaugeHistory item = mList.get(position);

            if (row == null) {
                LayoutInflater inflater = mContext.getLayoutInflater();
                row = inflater.inflate(R.layout.list_item_car_report_gauge_table, parent, false);
            }

            int colorPos = position % colors.length;
            // With three items the rows are gray, white, gray; with four they are white, gray,
            // white, gray.
            row.setBackgroundColor(invertColors ? colors[colors.length-1-colorPos] : colors[colorPos]);

            TextView time = row.findViewById(R.id.time);
            TextView gaugeValue = row.findViewById(R.id.gauge_value);

            // Unlike the other report adapters, this pattern includes a two-digit year.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
            time.setText( format.format(new Date(item.getDate())));
            // Only a value of exactly 1 shows the on label; every other value shows off.
            gaugeValue.setText( item.getValue() == 1 ? mContext.getString(R.string.on_label) : mContext.getString(R.string.off_label) );
        }

        return row;
    }

}
