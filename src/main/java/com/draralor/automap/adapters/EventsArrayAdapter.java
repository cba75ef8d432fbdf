package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Event;
import com.draralor.automap.models.storeModels.EventType;
import com.draralor.automap.stores.EventsTypes;
import com.draralor.automap.stores.StoreManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Rows are a car's events: the event type's title, the event text and its time span.
 */
public class EventsArrayAdapter extends ArrayAdapter<Event> {

    /**
     * The same list given to the super constructor, so positions agree with the inherited
     * getCount.
     */
    private List<Event> mList;
    private Activity mContext;
    private EventsTypes mEventsTypes;

    public EventsArrayAdapter(Activity context, List<Event> list) {
        super(context, R.layout.list_item_car_event, list);

        mContext = context;
        mList = list;
        // The fragment loads the event types before building this adapter; the store is read only
        // when ready, because getStore would fetch it on the UI thread otherwise.
        if (StoreManager.getInstance().isStoreReady(Stores.EVENTS_TYPES)) {
            mEventsTypes = (EventsTypes) StoreManager.getInstance().getStore(Stores.EVENTS_TYPES);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            row = inflater.inflate(R.layout.list_item_car_event, parent, false);
        }

        Event item = mList.get(position);

        TextView eventType = row.findViewById(R.id.eventType);
        TextView eventName = row.findViewById(R.id.eventName);
        TextView startTime = row.findViewById(R.id.startTime);

        // The title is left blank when the store was not ready or the event id has no type.
        EventType type = mEventsTypes == null ? null : mEventsTypes.getById(item.getEventId());
        eventType.setText(type == null ? "" : type.getTitle());
        eventName.setText(item.getInfo());
        startTime.setText(prepareTime(item));

        // The row tag holds the whole event.
        row.setTag(item);

        return row;
    }

    /**
     * Times are epoch milliseconds shown without a year, e.g. "05.03 14:07:09 - 05.03 14:20:00"
     * for an event with an end.
     */
    private String prepareTime(Event event) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm:ss");
        // The end is added only for events that have one.
        String time = sdf.format(new Date(event.getDataFrom()));
        if (event.getDataTill() != null) {
            time += " - " + sdf.format(new Date(event.getDataTill()));
        }
        return time;
    }
}
