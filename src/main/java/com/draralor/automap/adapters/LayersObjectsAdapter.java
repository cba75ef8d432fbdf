/*
 * Shows a list of strings, one per row, in a single text view, inflating a row only when no
 * recycled one is supplied.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draralor.automap.R;

import java.util.List;

public class LayersObjectsAdapter extends ArrayAdapter<String> {

    private List<String> mList;

    private Activity mContext;

    public LayersObjectsAdapter(Activity context, List<String> list) {
        super(context, R.layout.list_item_layer_objects, list);

        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        // The row count is read from the stored list, so it follows that list's current size.
        return mList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            row = inflater.inflate(R.layout.list_item_layer_objects, parent, false);
        }

        // No holder is kept, so the text view is looked up on every bind and its old text on a
        // recycled row is overwritten here.
        TextView layerObject = row.findViewById(R.id.layerObjectName);
        layerObject.setText(mList.get(position));

        return row;
    }


}
