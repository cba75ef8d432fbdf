/*
 * Shows one vehicle's events, newest first, or leaves the no-events text visible. The subclass
 * calls main once views are bound; main sets the title and shows the progress dialog, then
 * getEvents reads the events store and sorts, and setEvents fills the list and always dismisses
 * the dialog.
 */
package com.draralor.automap.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.adapters.EventsArrayAdapter;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Event;
import com.draralor.automap.stores.Events;
import com.draralor.automap.stores.StoreManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Класс управления выводом событий на экран.
 *
 * @see com.draralor.automap.fragments.BaseFragment
 */
public class CarEventsFragment extends BaseFragment {
	
	ListView eventsList;
	TextView existEvents;

	private Long glonassId;
    // api
    public static CarEventsFragment getInstance(Long glonassId) {
        // Makes the generated subclass, which does the view binding and thread dispatch. glonassId
        // goes in the fragment arguments, so a fragment the system recreates still has it.
        CarEventsFragment fragment = new CarEventsFragment_();
        Bundle args = new Bundle();
        // glonassId is unboxed here, so it must not be null.
        args.putLong("glonassId", glonassId);
        fragment.setArguments(args);

        return fragment;
    }

    // Init and restore
	public void main() {
        glonassId = getArguments().getLong("glonassId");
        mTitle = getString(R.string.title_car_event);
        showTitle();
        showProgressDialog();
		getEvents();
	}
	@Override
	public void onDestroy() {
		// Same id as the subclass's load task, so a pending or running load is cancelled, with
		// interrupt, on destroy.
		BackgroundExecutor.cancelAll("evetsTypesThread", true);
		super.onDestroy();
	}
    // actions and events

   @Override
   public void onDetach() {
       super.onDetach();
       AutomapApplication.getRefWatcher(getActivity()).watch(this);
   }

    // stores
	protected void getEvents() {
        StoreManager.getInstance().getStore(Stores.EVENTS_TYPES);
		List<Event> events = ((Events) StoreManager.getInstance().getStore(Stores.EVENTS))
                .getEventsByGlonassId(glonassId);

		if(!events.isEmpty()) {
			// newest events first
			Collections.sort(events, new Comparator<Event>() {
				@Override
				public int compare(Event eventOne, Event eventTwo) {
					// Descending by start value: for 100 and 200 the comparison gives 1, so 200
					// comes first; equal values give 0.
					return eventOne.getDataFrom().equals(eventTwo.getDataFrom()) ? 0 :
							eventOne.getDataFrom() < eventTwo.getDataFrom() ? 1 : -1;
				}
			});
		}
		
		setEvents(events);
	}
    // ui
	protected void setEvents(List<Event> events) {
		// An empty list sets no adapter and leaves existEvents visible.
		if(!events.isEmpty()) {
			existEvents.setVisibility(View.GONE);
			EventsArrayAdapter adapter = new EventsArrayAdapter(getActivity(), events);

			eventsList.setAdapter(adapter);
		}

        dismissProgressDialog();
	}

}
