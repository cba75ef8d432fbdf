package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.models.storeModels.Group;

import java.util.List;

/**
 * Rows are groups with a checkbox and counts of active and all cars. The fragment's listener
 * changes the model; this adapter only shows it.
 */
public class GroupsArrayAdapter extends ArrayAdapter<Group> {

    private List<Group> mList;
    private Activity mContext;
    private CompoundButton.OnCheckedChangeListener mListener;

    public GroupsArrayAdapter(Activity context, List<Group> list, CompoundButton.OnCheckedChangeListener listener) {
        super(context, R.layout.list_item_groups, list);

        mContext = context;
        mList = list;
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // The holder is built only when a row is inflated. Recycled rows reuse it from the row
        // tag.
        ViewHolder holder;

        if (row == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            row = inflater.inflate(R.layout.list_item_groups, parent, false);
            holder = new ViewHolder();
            holder.checkbox = row.findViewById(R.id.checkBoxGroupName);
            // Set once per inflated row; recycled rows keep the drawable.
            holder.checkbox.setButtonDrawable(R.drawable.checkbox_item_background);
            holder.active = row.findViewById(R.id.textActive);
            holder.total = row.findViewById(R.id.textTotal);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // The same list given to the super constructor, so positions agree with the inherited
        // getCount.
        Group item = mList.get(position);

        // The listener reads the group from the checkbox tag, so it is reset on every bind.
        holder.checkbox.setTag(item);
        holder.checkbox.setText(item.getName());
        // Detached while the state is set from the model, so binding a recycled row does not count
        // as a user tap.
        holder.checkbox.setOnCheckedChangeListener(null);
        holder.checkbox.setChecked(item.isSelected());
        holder.checkbox.setOnCheckedChangeListener(mListener);

        // Converted to text because setText with an int is read as a string resource id.
        holder.active.setText(String.valueOf(item.getActive()));
        holder.total.setText(String.valueOf(item.getTotal()));

        return row;
    }

    private class ViewHolder {
        CheckBox checkbox;
        TextView active;
        TextView total;
    }
}
