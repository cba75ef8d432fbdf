/*
 * Binds CarGaugesFragment to its layout and moves its work onto the right threads using
 * AndroidAnnotations helpers. During onCreate, this instance's notifier is made the current one so
 * init_ can register the fragment with it, and then the previous notifier is put back. Once the
 * view exists, onViewCreated fires that notifier. onViewChanged then finds the list and text views
 * in contentView_ and calls main. getGauges runs on a background task, while createGaugesList and
 * showError are posted to the UI thread and do nothing if the view has since been destroyed.
 */
package com.draralor.automap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.models.Gauge;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CarGaugesFragment_ extends CarGaugesFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered while onCreate runs; it is notified from onViewCreated
     * each time a view is created.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view returned from onCreateView. It is null before creation and after onDestroyView,
     * and both internalFindViewById and the posted UI tasks check for that.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current before, so it can be restored once
        // the superclass onCreate returns; without the restore, later registrations by other
        // objects would go into this fragment's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null instead of throwing when called before onCreateView or after onDestroyView.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Inflates fragment_car_gauges only when the superclass supplies no view. attachToRoot is
        // false because the fragment manager adds the view to the container itself.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_car_gauges, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping every view reference here stops the destroyed hierarchy from being kept alive,
        // and the null contentView_ makes queued UI tasks return early.
        contentView_ = null;
        gaugesList = null;
        existGauges = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static CarGaugesFragment_.FragmentBuilder_ builder() {
        return new CarGaugesFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // These lookups go through contentView_, so they only succeed after onCreateView. main
        // runs only after both fields are assigned.
        gaugesList = ((ListView) hasViews.internalFindViewById(R.id.gaugesList));
        existGauges = ((TextView) hasViews.internalFindViewById(R.id.existGauges));
        main();
    }

    @Override
    protected void createGaugesList(final List<Gauge> gauges) {
        // Posts to the main thread with no delay, because the gauges may arrive from the
        // background loading thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Skipped once the view is gone: the user left before the gauges came.
                if (contentView_ == null) return;
                CarGaugesFragment_.super.createGaugesList(gauges);
                ;
            }
        }
        , 0L);
    }

    @Override
    protected void showError(final int message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                if (contentView_ == null) return;
                CarGaugesFragment_.super.showError(message);
            }
        }
        , 0L);
    }

    @Override
    protected void getGauges() {
        // Runs the superclass loading off the main thread on a task with the id "carGaugesThread".
        BackgroundExecutor.execute(new BackgroundExecutor.Task("carGaugesThread", 0L, "") {


            @Override
            public void execute() {
                try {
                    CarGaugesFragment_.super.getGauges();
                    ;
                } catch (Throwable e) {
                    // Any throwable is passed to the process's default uncaught-exception handler,
                    // just as an uncaught throwable on this thread would be.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<CarGaugesFragment_.FragmentBuilder_, CarGaugesFragment>
    {


        @Override
        public CarGaugesFragment build() {
            // Builds this subclass so the view binding above applies, and gives it the argument
            // bundle collected by the builder.
            CarGaugesFragment_ fragment_ = new CarGaugesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
