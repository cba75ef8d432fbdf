/*
 * Shows tags as checkbox rows with the tag name and counts of active and inactive tagged cars, and
 * filters them by name. mList holds every tag and is what the filter searches. mFilteredList is
 * what the count, rows and getItem read, and publishing a filter result replaces it and redraws
 * the list. A row's checkbox state is copied from the tag's isSelected on every bind; nothing in
 * this adapter writes a checkbox change back to the tag. Holder is public and stored as the row's
 * tag, so code outside the adapter can reach a row's views through it.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.models.Tag;

import java.util.ArrayList;
import java.util.List;

public class TagsArrayAdapter extends ArrayAdapter<Tag> {

    private static final String TAG =  "TagsArrayAdapter";

    private List<Tag> mList;
    /**
     * Starts as the same list as mList; it becomes a separate list only after a non-empty query is
     * published.
     */
    private List<Tag> mFilteredList;
    private Activity mContext;

    public TagsArrayAdapter(Activity context, List<Tag> list) {
        super(context, R.layout.list_item_tags, list);

        mContext = context;
        mList = list;
        mFilteredList = list;
    }


    @Override
    public int getCount() {
        // The count comes from the filtered list, so filtering shrinks the list view without
        // touching mList.
        return mFilteredList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Holder holder;

        if( !mFilteredList.isEmpty() ) {
            Tag item = mFilteredList.get(position);

            if (row == null) {
                LayoutInflater inflater = mContext.getLayoutInflater();
                row = inflater.inflate(R.layout.list_item_tags, parent, false);
                holder = new Holder();
                holder.checkBox = row.findViewById(R.id.checkBoxTag);
                holder.activeCarsView = row.findViewById(R.id.taggedCarsActiveNumText);
                holder.unactiveCarsView = row.findViewById(R.id.taggedCarsUnactiveNumText);
                // Views are looked up once per inflated row and reused through the holder on later
                // binds.
                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            // The checkbox and both counts are overwritten on every bind, so a recycled row never
            // keeps the previous tag's state.
            holder.checkBox.setChecked(item.isSelected);
            holder.checkBox.setText(item.getName());

            holder.activeCarsView.setText(String.valueOf(item.taggedActiveCars));
            holder.unactiveCarsView.setText(String.valueOf(item.taggedUnactiveCars));
        }

        return row;
    }

    @Override
    public Tag getItem(int position) {
        // Positions index the filtered list, matching getCount and getView, so a position refers
        // to the same tag after filtering.
        return mFilteredList.get(position);
    }

    /**
     * Public, so code holding a row can get its checkbox and counts from the row's tag.
     */
    public class Holder {
        public CheckBox checkBox;
        public TextView activeCarsView;
        public TextView unactiveCarsView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The result is either mList itself or a new list of matches, so after an empty
                // query later changes to mList show directly.
                mFilteredList = (List<Tag>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Both the query and each name are lowercased, so "red" matches "Red Fleet"; an
                // empty query returns the full list.
                String query = constraint.toString().toLowerCase();
                if (query.isEmpty()) {
                    filterResults.count = mList.size();
                    filterResults.values = mList;
                } else {
                    List<Tag> newList = new ArrayList<>();
                    for(Tag item : mList ){
                        String itemName = item.getName().toLowerCase();
                        // A tag matches when its name contains the query anywhere, not only at the
                        // start.
                        if( itemName.contains(query) )
                            newList.add(item);
                    }
                    filterResults.count = newList.size();
                    filterResults.values = newList;
                }
                return filterResults;
            }
        };
    }
}
