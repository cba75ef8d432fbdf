/*
 * Subclass of CarEventsFragment that binds the views and puts each step on the right thread.
 * onCreate registers it with a private notifier; onViewCreated fires it, so onViewChanged binds
 * eventsList and existEvents and calls main. getEvents then runs as a background task, and
 * setEvents is posted to the UI thread, skipped if the view is already destroyed.
 */
package com.draralor.automap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.models.storeModels.Event;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CarEventsFragment_ extends CarEventsFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The private notifier is current only while init_ runs, so the registration lands on it;
        // the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If no superclass supplies a view, the layout is inflated unattached, since the fragment
        // manager adds it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_car_events, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // The views go with the view; a null contentView_ is also what setEvents checks before
        // touching them.
        eventsList = null;
        existEvents = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Bound right before main, so the later setEvents can use both fields.
        eventsList = (ListView) hasViews.internalFindViewById(R.id.eventsList);
        existEvents = (TextView) hasViews.internalFindViewById(R.id.existEvents);
        main();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
        return contentView_ == null ? null : (T) contentView_.findViewById(id);
    }

    @Override
    protected void setEvents(final List<Event> eventsList) {
        // The load runs off the UI thread, so the list update is posted back with no delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Skipped once the view is gone: the user left before the events came.
                if (contentView_ == null) return;
                CarEventsFragment_.super.setEvents(eventsList);
            }
        }, 0L);
    }

    @Override
    protected void getEvents() {
        BackgroundExecutor.execute(
                new BackgroundExecutor.Task("evetsTypesThread", 0, "") {
                    @Override
                    public void execute() {
                        try {
                            CarEventsFragment_.super.getEvents();
                        } catch (Throwable e) {
                            // A load failure goes to the default uncaught handler instead of
                            // vanishing with the worker thread.
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                        }
                    }
                }
        );
    }

    /**
     * Puts the collected arguments on a new instance; unlike getInstance it adds no glonassId, so
     * main reads 0 unless that key was set.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, CarEventsFragment> {

        @Override
        public CarEventsFragment build() {
            CarEventsFragment_ fragment_ = new CarEventsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
