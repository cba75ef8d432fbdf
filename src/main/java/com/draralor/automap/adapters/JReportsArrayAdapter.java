/*
 * An adapter that keeps the full report list and a filtered view of it; getCount, getItem and
 * getView all read the filtered list, so positions always match what is on screen. The Filter
 * builds a new list of the reports whose lowercased name contains the lowercased query, then
 * publishResults swaps it in and refreshes the list. An empty query brings back the full list.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.models.reports.Report;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are server report names; the list can be filtered by name. Positions refer to the filtered
 * list, so clicks after a search get the report that is shown.
 */
public class JReportsArrayAdapter extends ArrayAdapter<Report> {

    private List<Report> mList;
    private List<Report> mFilteredList;
    private Activity mContext;

    public JReportsArrayAdapter(Activity context, List<Report> list) {
        super(context, R.layout.list_item_jreport, list);

        mContext = context;
        mList = list;
        // Both fields start as the same list, so before any search the count is the full list's
        // size.
        mFilteredList = list;
    }

    @Override
    public int getCount() {
        return mFilteredList.size();
    }

    @Override
    public Report getItem(int position) {
        return mFilteredList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            row = inflater.inflate(R.layout.list_item_jreport, parent, false);
        }

        Report item = mFilteredList.get(position);

        TextView reportName = row.findViewById(R.id.reportName);
        reportName.setText(item.getName());

        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The field is replaced before notifyDataSetChanged, so the ListView reads the new
                // count and items when it refreshes.
                mFilteredList = (List<Report>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Both sides are lowercased, so the match ignores case: the query "Fuel" matches
                // both "fuel usage" and "Daily FUEL".
                String query = constraint.toString().toLowerCase();
                if (query.isEmpty()) {
                    filterResults.count = mList.size();
                    // An empty query returns mList itself rather than a copy, so the filtered
                    // field points at the full list again.
                    filterResults.values = mList;
                } else {
                    List<Report> newList = new ArrayList<>();
                    for (Report item : mList) {
                        String itemName = item.getName().toLowerCase();
                        if (itemName.contains(query))
                            newList.add(item);
                    }
                    // The count is the size of the matches, and zero when nothing matches, which
                    // leaves the list empty.
                    filterResults.count = newList.size();
                    filterResults.values = newList;
                }
                return filterResults;
            }
        };
    }
}
