package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.Gauge;
import com.draralor.automap.models.GaugeCategory;
import com.draralor.automap.stores.GaugeCategories;
import com.draralor.automap.stores.StoreManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Rows are a car's gauges: name, category, current value and the time of the last update.
 */
public class GaugesArrayAdapter extends ArrayAdapter<Gauge> {

    /**
     * The same list given to the super constructor, so positions agree with the inherited
     * getCount.
     */
    private List<Gauge> mList;
    private Activity mContext;
    private GaugeCategories mCategories;

    public GaugesArrayAdapter(Activity context, List<Gauge> list) {
        super(context, R.layout.list_item_car_gauge, list);

        mContext = context;
        mList = list;
        // The fragment loads the categories before building this adapter; the store is read only
        // when ready, because getStore would fetch it on the UI thread otherwise.
        if (StoreManager.getInstance().isStoreReady(Stores.GAUGE_CATEGORIES)) {
            mCategories = (GaugeCategories) StoreManager.getInstance().getStore(Stores.GAUGE_CATEGORIES);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            row = inflater.inflate(R.layout.list_item_car_gauge, parent, false);
        }

        Gauge item = mList.get(position);

        TextView gaugeName = row.findViewById(R.id.gaugeName);
        TextView gaugeCategory = row.findViewById(R.id.gaugeCategory);
        TextView gaugeValue = row.findViewById(R.id.gaugeValue);
        TextView updateTime = row.findViewById(R.id.updateTime);

        // The category is left blank when the store was not ready or the id is unknown.
        GaugeCategory category = mCategories == null ? null : mCategories.getById(item.getCategoryId());
        gaugeName.setText(item.getName());
        gaugeCategory.setText(category == null ? "" : category.getName());
        gaugeValue.setText(prepareValue(item));
        updateTime.setText(prepareUpdateTime(item));

        // The row tag holds the whole gauge.
        row.setTag(item);

        return row;
    }

    /**
     * Discrete gauges, and analog ones read as discrete, show on/off; others their analog value.
     */
    private String prepareValue(Gauge gauge) {
        // A null analogToDin counts as false, so such gauges show their analog value.
        if (gauge.getDin() != null || Boolean.TRUE.equals(gauge.getAnalogToDin())) {
            return getGaugeDinValue(gauge);
        }
        // A gauge with neither a din nor an analog value shows a horizontal bar.
        return gauge.getAnalog() == null ? "\u2015" : String.valueOf(gauge.getAnalog());
    }

    private String getGaugeDinValue(Gauge gauge) {
        Boolean din = gauge.getDin();
        // A null din or invert flag counts as false before the XOR.
        din = din == null ? false : din;
        boolean invert = Boolean.TRUE.equals(gauge.getDinInvert());
        // din true with invert false shows on; din true with invert true shows off; a null din
        // with no invert shows off.
        return mContext.getString( din ^ invert ? R.string.on_label : R.string.off_label );
    }

    private String prepareUpdateTime(Gauge g) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm:ss");
        Long time = g.getUpdateData();

        // A missing update time shows a horizontal bar instead of a date.
        return time == null ? "\u2015" : sdf.format(new Date(time)) ;
    }
}
