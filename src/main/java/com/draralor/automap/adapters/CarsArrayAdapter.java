package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.models.storeModels.Car;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows show a car's number and name; the list can be filtered by either of them.
 */
public class CarsArrayAdapter extends ArrayAdapter<Car> {

    /**
     * Full list; the filter always searches this one.
     */
    private List<Car> mList;
    /**
     * Rows shown now. It starts as the same list object as mList and is replaced by each filter
     * result.
     */
    private List<Car> mFilteredList;
    private Activity mContext;

    public CarsArrayAdapter(Activity context, List<Car> list) {
        super(context, R.layout.list_item_cars, list);

        mContext = context;
        mList = list;
        mFilteredList = list;
    }

    /**
     * Replaces the full and the filtered list; the caller re-applies its query afterwards.
     */
    public void setCarList(List<Car> cars) {
        // No notifyDataSetChanged here: the view updates once the caller's filter publishes.
        mList = cars;
        mFilteredList = cars;
    }

    @Override
    public int getCount() {
        // Count and items come from the filtered list, so list positions match what is shown after
        // a search.
        return mFilteredList.size();
    }

    @Override
    public Car getItem(int position) {
        return mFilteredList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            row = inflater.inflate(R.layout.list_item_cars, parent, false);
        }

        Car item = mFilteredList.get(position);

        TextView carNo = row.findViewById(R.id.carNo);
        TextView carName = row.findViewById(R.id.carName);
        carNo.setText(item.getCarNo());
        carName.setText(item.getName());

        // The row tag is the car's store id: the list's click handler passes it to showFoundCar,
        // so no view holder is kept in the tag.
        row.setTag(item.getId());

        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after performFiltering, so the list is swapped where
                // getView reads it.
                mFilteredList = (List<Car>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Matching ignores case and finds substrings: the query "12" matches car number
                // "AB123", and "bus" matches "Bus 7".
                String query = constraint.toString().toLowerCase();
                // An empty query shows the full list again.
                if (query.isEmpty()) {
                    filterResults.count = mList.size();
                    filterResults.values = mList;
                } else {
                    List<Car> newList = new ArrayList<>();
                    for (Car item : mList) {
                        // Number and name may be missing on a car, so each is checked for null.
                        String carNo = item.getCarNo() == null ? "" : item.getCarNo().toLowerCase();
                        String name = item.getName() == null ? "" : item.getName().toLowerCase();
                        if (carNo.contains(query) || name.contains(query))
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
