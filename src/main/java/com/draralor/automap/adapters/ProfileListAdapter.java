/*
 * Lists saved profiles, each titled with its login and, when getFio is non-empty, that value in
 * parentheses, with the server on a second line. Rows are recycled through a ListHolder kept in
 * the row's tag. When the layout has a delete button, tapping it passes the profile currently
 * bound to that row to the listener set through setOnDeleteListener. Layout resource 0 goes to the
 * superclass because getView inflates its own layout.
 */
package com.draralor.automap.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfileSpinnerListener;

import java.util.List;

public class ProfileListAdapter extends ArrayAdapter<ProfileInfo> {

    private ProfileSpinnerListener   mListener;

    public ProfileListAdapter(Context context, List<ProfileInfo> profiles) {
        super(context,0, profiles);
    }
    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListHolder holder;
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_profile, parent, false);
                holder = new ListHolder();

                RelativeLayout btnDelete = convertView.findViewById(R.id.btnDelete);
                if (btnDelete != null) {
                    holder.button = btnDelete;
                }

                holder.titleView = convertView.findViewById(R.id.title);
                holder.textView = convertView.findViewById(R.id.text);

                convertView.setTag(holder);
            }else{
                holder = (ListHolder)convertView.getTag();
            }

        ProfileInfo profile = getItem(position);
        // The click handler reads holder.info when tapped, so a recycled row deletes the profile
        // it shows now.
        holder.info = profile;
        String login = profile.getLogin();
        // Login "admin" with getFio "X" gives "admin (X)"; with an empty getFio it gives "admin".
        String title = profile.getFio().isEmpty() ? login : login + " ("+profile.getFio()+")";
        holder.titleView.setText(title);
        holder.textView.setText(profile.getServer());

        if(holder.button != null) {
            // A new click listener replaces the old one on each bind; mListener is read at click
            // time, so a delete listener set later still receives taps.
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mListener != null) mListener.onDelete(holder.info);
                }
            });
        }

        return convertView;
    }

    static class ListHolder{
        RelativeLayout button;
        TextView       titleView;
        TextView       textView;
        ProfileInfo    info;
    }

    public void setOnDeleteListener(ProfileSpinnerListener listener) {
        mListener = listener;
    }
}
