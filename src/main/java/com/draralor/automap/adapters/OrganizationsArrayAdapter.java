/*
 * Shows organizations as checkbox rows with id, active and total counts and a colored marker, and
 * filters them by name. Checking a row sets the organization's selection state, selects or clears
 * all of that organization's groups in the group store, asks the hosting activity to refresh map
 * statistics, and tells the optional listener whether every organization is now selected. mList
 * holds all organizations and drives selection and filtering, while mFilteredList is what the
 * count, rows and getItem read; the filter swaps mFilteredList and redraws. The hosting activity
 * must implement FragmentsCallbacks, because the checkbox listener casts it.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.enums.State;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.FragmentsCallbacks;
import com.draralor.automap.models.storeModels.Group;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.stores.Groups;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

public class OrganizationsArrayAdapter extends ArrayAdapter<Organization> {

    private static final String LOG_TAG = "OrganizationsArray";

    private List<Organization> mList;
    private List<Organization> mFilteredList;
    private Activity mContext;
    private CheckBoxListListener mListener;
    /**
     * Shape size and padding start at these bases and are scaled by screen size in the
     * constructor.
     */
    private int mShapeSize = 12;
    private int mShapePadding = 16;

    /**
     * One listener is shared by every row's checkbox; it finds the organization through the
     * checkbox tag, so the tag must be set before the user can toggle.
     */
    private CheckBox.OnCheckedChangeListener mOnCheckedChangeListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Restores the normal drawable, so the partially-selected icon disappears once the
            // user toggles the box.
            compoundButton.setButtonDrawable(R.drawable.checkbox_item_background);
            Organization org = (Organization) compoundButton.getTag();
            // A user toggle collapses the partial state: checked becomes SELECTED_ALL and
            // unchecked becomes NOT_SELECTED.
            org.setSelected(isChecked ? State.SELECTED_ALL : State.NOT_SELECTED);
            toggleGroupsByOrgId(org.getId(), isChecked);
            ((FragmentsCallbacks) mContext).updateMapStatistics();
            // Runs after this organization's state is written, so the scan already sees the new
            // value.
            checkAllOrgsSelected();
        }
    };

    public OrganizationsArrayAdapter(Activity context, List<Organization> list) {
        super(context, R.layout.list_item_organizations, list);

        mContext = context;
        mList = list;
        mFilteredList = list;
        int k = Prefs.getScreenSize();
        // With k of 2 the size becomes round(12 * 1.5) = 18; other values use integer math 12 * k
        // / 2, so k 1 gives 6, k 3 gives 18 and k 4 gives 24.
        mShapeSize = k == 2 ? (int) Math.round(mShapeSize * 1.5) : (mShapeSize * k/2);
        // Padding is 8 per unit of k, so k 3 gives 24.
        mShapePadding = (mShapePadding/2) * k;
    }

    @Override
    public int getCount() {
        // The count follows the filtered list, so filtering shrinks the list view without changing
        // mList.
        return mFilteredList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        if( !mFilteredList.isEmpty() ) {

            Organization item = mFilteredList.get(position);

            if (row == null) {
                LayoutInflater inflater = mContext.getLayoutInflater();
                row = inflater.inflate(R.layout.list_item_organizations, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.orgId = row.findViewById(R.id.textOrgId);
                holder.active = row.findViewById(R.id.textActive);
                holder.total = row.findViewById(R.id.textTotal);
                holder.checkbox = row.findViewById(R.id.checkBoxOrgName);
                holder.checkbox.setButtonDrawable(R.drawable.checkbox_item_background);
                holder.checkbox.setOnCheckedChangeListener(mOnCheckedChangeListener);
                row.setTag(holder);
                // The shared listener reads this tag, so it must name the organization shown in
                // the row.
                holder.checkbox.setTag(item);
            } else {
                ViewHolder holder = (ViewHolder) row.getTag();
                // Re-tagged on every bind so that a recycled row's checkbox acts on its new
                // organization, not the one it showed before.
                holder.checkbox.setTag(item);
            }

            ViewHolder holder = (ViewHolder) row.getTag();
            holder.orgId.setText(item.getId().toString());
            holder.active.setText(String.valueOf(item.getActive()));
            holder.total.setText(String.valueOf(item.getTotal()));
            // The listener is detached while the box is synced to the model; otherwise setChecked
            // on a recycled row would fire it and change the selection of this organization and
            // its groups.
            holder.checkbox.setOnCheckedChangeListener(null);
            // SELECTED_ALL and SELECTED_NOT_ALL both show as checked; only the drawable below
            // tells them apart.
            holder.checkbox.setChecked(item.getSelected() != State.NOT_SELECTED);
            if (item.getSelected() == State.SELECTED_NOT_ALL) {
                holder.checkbox.setButtonDrawable(R.drawable.ic_checkbox_third_state);
            } else {
                holder.checkbox.setButtonDrawable(R.drawable.checkbox_item_background);
            }

            holder.checkbox.setOnCheckedChangeListener(mOnCheckedChangeListener);
            holder.checkbox.setText(item.getName());

            Drawable d = mContext.getResources().getDrawable(R.drawable.shape);
            // Masking drops the alpha byte so the string always has six hex digits, e.g.
            // 0xFF3366CC becomes "#3366CC", and parseColor then gives an opaque color.
            int color = item.getColor() & 0xffffff;
            String hexColor = String.format("#%06X", color);

            if (d != null) {
                d.setColorFilter(Color.parseColor(hexColor), PorterDuff.Mode.SRC_ATOP);
                // setCompoundDrawables uses the drawable's bounds as given, so they are set here
                // to the scaled square size.
                d.setBounds(0, 0, mShapeSize, mShapeSize);

                holder.checkbox.setCompoundDrawables(d, null, null, null);
            }
            holder.checkbox.setCompoundDrawablePadding(mShapePadding);
        }

        return row;
    }

    @Override
    public Organization getItem(int position) {
        return mFilteredList.get(position);
    }

    /**
     * Sets every organization, including those hidden by the filter, and every group in the store,
     * then notifies the listener; visible checkboxes show the new state on their next bind.
     */
    public void toggleCheckBoxes(boolean value) {
        for (Organization org : mList) {
            org.setSelected( value ? State.SELECTED_ALL : State.NOT_SELECTED);
        }
        toggleAllGroups(value);
        callListeners(value);
    }

    private void toggleAllGroups(boolean value) {
        Groups storeGroups = (Groups) StoreManager.getInstance().getStore(Stores.GROUPS);
        List<Group> groups = storeGroups.getAll();
        for (Group group : groups) {
            group.setSelected(value);
        }
    }

    /**
     * Only the groups the store returns for this organization id are changed.
     */
    private void toggleGroupsByOrgId(Long orgId, boolean value) {
        Groups storeGroups = (Groups)StoreManager.getInstance().getStore(Stores.GROUPS);
        List<Group> groups = storeGroups.getGroupsByOrgId(orgId);
        for (Group group : groups) {
            group.setSelected(value);
        }
    }

    public void setCheckBoxListListeners(CheckBoxListListener listener) {
        mListener = listener;
    }

    public void removeCheckBoxListListeners() {
        mListener = null;
    }

    /**
     * A single NOT_SELECTED organization reports onCheck; partially selected ones count as
     * selected, so one SELECTED_NOT_ALL plus one SELECTED_ALL reports onCheckedAll.
     */
    private void checkAllOrgsSelected() {
        for (Organization org : mList) {
            if ( org.getSelected() == State.NOT_SELECTED) {
                callListeners(false);
                return;
            }
        }
        callListeners(true);
    }

    private void callListeners(boolean isAllSelected) {
        // Without a listener the notification is simply dropped.
        if( mListener == null )  return;
        if( isAllSelected )
            mListener.onCheckedAll();
        else {
            mListener.onCheck();
        }

    }

    @Override
    public Filter getFilter() {
        // Each call builds a new filter, but all of them read mList and write mFilteredList.
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The result is either mList itself, for an empty query, or a new list holding the
                // matches.
                mFilteredList = (List<Organization>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Both sides are lowercased, so matching is a case-insensitive substring test:
                // "alp" matches "Alpha Base".
                String query = constraint.toString().toLowerCase();
                if (query.isEmpty()) {
                    filterResults.count = mList.size();
                    filterResults.values = mList;
                } else {
                    List<Organization> newList = new ArrayList<>();
                    for(Organization item : mList ){
                        String itemName = item.getName().toLowerCase();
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

    private class ViewHolder {
        TextView orgId;
        TextView active;
        TextView total;
        CheckBox checkbox;
    }
}
