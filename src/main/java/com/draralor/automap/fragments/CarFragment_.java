/*
 * Runs CarFragment with its views, argument and threading wired in. onCreate registers this
 * fragment as its own view-change listener and reads the car id from the arguments. onCreateView
 * inflates fragment_car when the parent supplies no view. onViewCreated triggers onViewChanged,
 * which binds every view field, attaches six click handlers and finally calls main. getCarInfo and
 * getAddress are moved onto named background tasks, while four display methods are posted to the
 * UI thread and dropped once contentView_, cleared in onDestroyView, is null.
 */
package com.draralor.automap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.draralor.automap.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CarFragment_ extends CarFragment
    implements HasViews, OnViewChangedListener {

    /**
     * Same key that CarFragment.newInstance writes.
     */
    public final static String M_CAR_ID_ARG = "carId";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ goes to whichever notifier is current. This fragment's notifier is
        // swapped in for the call and the previous one restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before the view is created and after it is destroyed.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the parent class wins. fragment_car is inflated only when that returns null,
        // and without attaching it to container, since the fragment manager adds it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_car, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The parent runs first, while photo is still set for its Picasso cancel. Clearing the
        // fields afterwards drops the old views, and a null contentView_ makes pending UI tasks
        // return early.
        super.onDestroyView();
        contentView_ = null;
        carNoNameField = null;
        markModelField = null;
        glonassIdField = null;
        groupOrgField = null;
        address = null;
        number = null;
        speed = null;
        updated = null;
        photo = null;
        progress = null;
        imageContainer = null;
        carInfoTable = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The arguments are read in onCreate, before main can use mCarId.
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged on this fragment, which init_ registered with this notifier.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * An alternative to CarFragment.newInstance; the id is set through FragmentBuilder_.mCarId.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        carNoNameField = ((TextView) hasViews.internalFindViewById(R.id.carNoNameField));
        markModelField = ((TextView) hasViews.internalFindViewById(R.id.markModelField));
        glonassIdField = ((TextView) hasViews.internalFindViewById(R.id.glonassIdField));
        groupOrgField = ((TextView) hasViews.internalFindViewById(R.id.groupOrgField));
        address = ((TextView) hasViews.internalFindViewById(R.id.address));
        number = ((TextView) hasViews.internalFindViewById(R.id.number));
        speed = ((TextView) hasViews.internalFindViewById(R.id.speed));
        updated = ((TextView) hasViews.internalFindViewById(R.id.updated));
        photo = ((ImageView) hasViews.internalFindViewById(R.id.photo));
        progress = ((ProgressBar) hasViews.internalFindViewById(R.id.progress));
        imageContainer = ((RelativeLayout) hasViews.internalFindViewById(R.id.imageContainer));
        carInfoTable = ((TableLayout) hasViews.internalFindViewById(R.id.carInfoTable));
        View view_btnReport = hasViews.internalFindViewById(R.id.btnReport);
        View view_btnFollow = hasViews.internalFindViewById(R.id.btnFollow);
        View view_gauge_item = hasViews.internalFindViewById(R.id.gauge_item);
        View view_events_item = hasViews.internalFindViewById(R.id.events_item);
        View view_report_item = hasViews.internalFindViewById(R.id.report_item);
        View view_note_item = hasViews.internalFindViewById(R.id.note_item);
        // A layout without one of these views simply gets no handler for it.
        if (view_btnReport!= null) {
            view_btnReport.setOnClickListener(new View.OnClickListener() {

                @SuppressWarnings("unchecked")
                @Override
                public void onClick(View view) {
                    createReport();
                }

            }
            );
        }
        if (view_btnFollow!= null) {
            view_btnFollow.setOnClickListener(new View.OnClickListener() {

                @SuppressWarnings("unchecked")
                @Override
                public void onClick(View view) {
                    followCar();
                }

            }
            );
        }
        if (view_gauge_item!= null) {
            view_gauge_item.setOnClickListener(new View.OnClickListener() {

                @SuppressWarnings("unchecked")
                @Override
                public void onClick(View view) {
                    openGauges();
                }

            }
            );
        }
        if (view_events_item!= null) {
            view_events_item.setOnClickListener(new View.OnClickListener() {

                @SuppressWarnings("unchecked")
                @Override
                public void onClick(View view) {
                    openEvents();
                }

            }
            );
        }
        if (view_report_item!= null) {
            view_report_item.setOnClickListener(new View.OnClickListener() {

                @SuppressWarnings("unchecked")
                @Override
                public void onClick(View view) {
                    openReports();
                }

            }
            );
        }
        if (view_note_item!= null) {
            view_note_item.setOnClickListener(new View.OnClickListener() {

                @SuppressWarnings("unchecked")
                @Override
                public void onClick(View view) {
                    openNote();
                }

            }
            );
        }
        // Runs last, after all fields are bound, since the loads it starts write into these views.
        main();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args!= null) {
            if (args.containsKey(M_CAR_ID_ARG)) {
                // A bundle without the key leaves mCarId null.
                mCarId = ((Long) args.getSerializable(M_CAR_ID_ARG));
            }
        }
    }

    @Override
    public void showError(final String msg) {
        // Delay 0 with an empty id posts to the UI thread, which lets background code call these
        // methods. They are skipped once the view is gone: the user left before the answer came.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                if (contentView_ == null) return;
                CarFragment_.super.showError(msg);
            }

        }
        , 0L);
    }

    @Override
    public void showCustomFields() {
        // Posted like showError, because the rows it adds change carInfoTable, and views may only
        // be changed on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                if (contentView_ == null) return;
                CarFragment_.super.showCustomFields();
            }

        }
        , 0L);
    }

    @Override
    public void showMainObjectInfo() {
        // Posted the same way. The address lookup it starts is sent back to a background task by
        // getAddress below.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                if (contentView_ == null) return;
                CarFragment_.super.showMainObjectInfo();
            }

        }
        , 0L);
    }

    @Override
    public void setAddress(final String addressLabel) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                if (contentView_ == null) return;
                CarFragment_.super.setAddress(addressLabel);
            }

        }
        , 0L);
    }

    @Override
    public void getCarInfo() {
        // The id matches the one CarFragment.onDestroy cancels, and the zero delay starts the task
        // at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("carInfoThread", 0L, "") {


            @Override
            public void execute() {
                try {
                    CarFragment_.super.getCarInfo();
                } catch (Throwable e) {
                    // Any throwable is passed to the default uncaught-exception handler, so a
                    // failure on the worker still reaches the app's crash handling.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void getAddress() {
        // Named "addressThread" so CarFragment.onDestroy can cancel it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("addressThread", 0L, "") {


            @Override
            public void execute() {
                try {
                    CarFragment_.super.getAddress();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds the fragment as CarFragment_ from arguments gathered by the setter below.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, CarFragment> {


        @Override
        public CarFragment build() {
            CarFragment_ fragment_ = new CarFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ mCarId(Long mCarId) {
            // Stored under the same key that injectFragmentArguments_ reads.
            args.putSerializable(M_CAR_ID_ARG, mCarId);
            return this;
        }

    }

}
