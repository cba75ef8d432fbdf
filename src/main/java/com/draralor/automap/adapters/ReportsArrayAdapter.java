/*
 * Gives each reporting interval option a localized title: intervals that do not run to midnight
 * are counted in hours, LAST_DAY has its own string, and other midnight intervals are counted in
 * days. Each row's tag holds its interval.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.fragments.IntervalsReportsFragment;

import java.util.List;

public class ReportsArrayAdapter extends ArrayAdapter<IntervalsReportsFragment.Intervals> {

    /**
     * Milliseconds per hour (3,600,000) and per day (86,400,000); both fit in int before being
     * widened to long.
     */
    private static final long HOURS_COEF = 1000*60*60;
    private static final long DAYS_COEF = 1000*60*60*24;

    private List<IntervalsReportsFragment.Intervals> mList;
    private Activity mContext;

    public ReportsArrayAdapter(Activity context, List<IntervalsReportsFragment.Intervals> list) {
        super(context, R.layout.list_item_report_times, list);

        mContext = context;
        mList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IntervalsReportsFragment.Intervals item = mList.get(position);
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            row = inflater.inflate(R.layout.list_item_report_times, parent, false);
        }

        TextView timeName = row.findViewById(R.id.timeName);
        timeName.setText( makeTitle(item) );

        row.setTag(item);

        return row;
    }

    /**
     * Integer division truncates, e.g. a timeAgo of 7,200,000 ms gives 2 hours, and 9,000,000 ms
     * also gives 2. The count is passed both to pick the plural form and to fill the number.
     */
    private String makeTitle(IntervalsReportsFragment.Intervals item) {
        if( !item.getToMidnight() ) {
            int hours = (int) (item.getTimeAgo() / HOURS_COEF);
            return mContext.getResources().getQuantityString(R.plurals.last_plural_hours, hours, hours);
        }
        // LAST_DAY is compared by identity before the day count, so it never uses the days plural.
        if( item == IntervalsReportsFragment.Intervals.LAST_DAY) {
            return mContext.getString(R.string.last_day);
        }
        int days = (int) (item.getTimeAgo() / DAYS_COEF);
        return mContext.getResources().getQuantityString(R.plurals.last_plural_days, days, days);
    }
}
