/*
 * Shows report events, one row per marker, with the event's info text and its start time. Each
 * MarkerWrapper's related object must be a ReportActivity.ReportEvent, because getView casts it.
 * The row's tag is set to the marker, so code handling the row can get it back.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.activities.ReportActivity;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportEventsArrayAdapter extends ArrayAdapter<MarkerWrapper > {

    private List<MarkerWrapper> mList;
    private Activity mContext;

    public ReportEventsArrayAdapter(Activity context, List<MarkerWrapper> list) {
        super(context, R.layout.list_item_car_report_event, list);

        mContext = context;
        mList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            row = inflater.inflate(R.layout.list_item_car_report_event, parent, false);
        }

        TextView eventName = row.findViewById(R.id.eventName);
        TextView startTime = row.findViewById(R.id.startTime);

        // If a marker's related object is another type, this cast throws ClassCastException.
        ReportActivity.ReportEvent relObject = (ReportActivity.ReportEvent) mList.get(position).getRelatedObject();
        eventName.setText(relObject.getInfo());
        startTime.setText(prepareStartTime(relObject));

        // The tag is refreshed on every bind, so a recycled row points to the marker it currently
        // shows.
        row.setTag(mList.get(position));

        return row;
    }

    private String prepareStartTime(ReportActivity.ReportEvent relObject) {
        // getDate is read as epoch milliseconds and shown as day and month without a year, then
        // 24-hour time with seconds, in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm:ss");
        return sdf.format(new Date(relObject.getDate()));
    }
}
