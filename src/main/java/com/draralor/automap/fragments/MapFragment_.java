/*
 * Extends MapFragment to bind its views, attach its button clicks and move some of its work onto
 * set threads. During onCreate, init_ registers this instance as a view-change listener on its own
 * notifier and reads a string resource. After the view is created, onViewChanged looks up the map
 * and the buttons and wires their clicks, then calls main(). setNumberOfCars always runs on the UI
 * thread. redrawCars and drawLayers run on a background executor. The nested builder creates
 * instances with the arguments it has collected.
 */
package com.draralor.automap.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.draralor.automap.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.osmdroid.views.MapView;

public final class MapFragment_
        extends MapFragment
        implements HasViews, OnViewChangedListener
{

    /**
     * Only listeners registered while this notifier is current, which is during onCreate, are
     * called when onViewCreated fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ =
            new OnViewChangedNotifier();
    /**
     * Holds the root view between onCreateView and onDestroyView and is null outside that span, so
     * internalFindViewById then finds nothing.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is current only while init_ and super.onCreate run, so registration lands
        // on this instance. The previous notifier is restored afterwards so that other instances
        // keep their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when there is no view, which lets the null checks in onViewChanged skip
        // missing buttons.
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass may supply its own view; fragment_map is inflated only when it returns
        // null. The false flag leaves attaching the view to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_map, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the references to the destroyed view hierarchy; onViewChanged binds them again
        // when a new view is created.
        contentView_ = null;
        mapView = null;
        btnLocation = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Needs an attached activity, which onCreate guarantees because init_ runs there.
        Resources resources_ = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        cant_find_your_location = resources_.getString(R.string.cant_find_your_location);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the view exists, so the lookups in onViewChanged search a non-null
        // contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MapFragment_.FragmentBuilder_ builder() {
        return new MapFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The fields are bound and the clicks wired before main() runs last, so main can rely on
        // them.
        mapView = ((MapView) hasViews.internalFindViewById(R.id.mapView));
        btnLocation = ((ImageButton) hasViews.internalFindViewById(R.id.btnLocation));
        View view_btn_zoom_in = hasViews.internalFindViewById(R.id.btnZoomIn);
        View view_btn_zoom_out = hasViews.internalFindViewById(R.id.btnZoomOut);
        // A layout without this button simply gets no zoom-in handler.
        if (view_btn_zoom_in!= null) {
            view_btn_zoom_in.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MapFragment_.this.btnZoomIn();
                }
            });
        }
        if (view_btn_zoom_out!= null) {
            view_btn_zoom_out.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MapFragment_.this.btnZoomOut();
                }
            });
        }
        if (btnLocation!= null) {
            btnLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MapFragment_.this.btnLocation();
                }
            });
        }
        main();
    }

    @Override
    public void setNumberOfCars(final Integer active, final Integer inactive, final Integer total) {
        // Posts the superclass call to the UI thread with no delay, so callers on any thread can
        // update views through it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MapFragment_.super.setNumberOfCars(active, inactive, total);
            }
        }, 0L);
    }

    @Override
    protected void redrawCars() {
        // Returns at once while the superclass body runs on a worker. Any Throwable goes to the
        // default uncaught handler instead of vanishing with the task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MapFragment_.super.redrawCars();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void drawLayers() {
        // Same background handoff as redrawCars: the caller does not wait, and failures reach the
        // default uncaught handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MapFragment_.super.drawLayers();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<MapFragment_.FragmentBuilder_, MapFragment>
    {
        @Override
        public MapFragment build() {
            // Returns the subclass so that view binding and the thread overrides apply; args holds
            // what was set on the builder.
            MapFragment_ fragment_ = new MapFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
