/*
 * Renders each GroupLayers entry as one row showing its id, its name, how many of its member
 * layers are selected and how many members it has. getView reuses a recycled row when the list
 * view supplies one and keeps the row's child views in a ViewHolder stored as the row's tag.
 * countSelectedLayers walks the group's members on every bind, so the active count reflects
 * selection at the moment the row is drawn.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.models.layers.GroupLayer;
import com.draralor.automap.models.storeModels.GroupLayers;

import java.util.List;

public class LayersGroupsArrayAdapter extends ArrayAdapter<GroupLayers> {

    private List<GroupLayers> mList;
    private Activity mContext;

    public LayersGroupsArrayAdapter(Activity context, List<GroupLayers> list) {
        super(context, R.layout.list_item_groups_layers, list);

        mContext = context;
        mList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupLayers item = mList.get(position);
        View row = convertView;

        if (row == null) {
            row = mContext.getLayoutInflater().inflate(R.layout.list_item_groups_layers, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.layerId = row.findViewById(R.id.textLayerId);
            holder.active = row.findViewById(R.id.textActive);
            holder.total = row.findViewById(R.id.textTotal);
            holder.layerName = row.findViewById(R.id.layerName);
            row.setTag(holder);
            // The name view's tag is set to the group this row shows, so anything reading it gets
            // the current item.
            holder.layerName.setTag(item);
        } else {
            ViewHolder holder = (ViewHolder) row.getTag();
            // A recycled row still carries the previous group on this tag, so it is replaced on
            // every bind.
            holder.layerName.setTag(item);
        }

        ViewHolder holder = (ViewHolder) row.getTag();
        holder.layerId.setText(item.getId().toString());
        // For example, a group with three layers, two of them selected, shows 2 here and 3 in the
        // total.
        holder.active.setText(String.valueOf(countSelectedLayers(item)));
        holder.total.setText(String.valueOf(item.getGroupLayers().size()));
        holder.layerName.setText(item.getName());

        return row;
    }

    /**
     * Counts the members whose layer reports selected; a group with no members gives 0.
     */
    private int countSelectedLayers(GroupLayers item) {
        int res = 0;
        for (GroupLayer layer : item.getGroupLayers()) {
            if (layer.getLayer().isSelected())
                res++;
        }
        return res;
    }

    private class ViewHolder {
        TextView layerId;
        TextView active;
        TextView total;
        TextView layerName;
    }
}
