/*
 * Adds view binding, intent-extra injection and thread dispatch to the gauge report activity.
 * onCreate installs this activity's own OnViewChangedNotifier while init_ does three things: it
 * registers the activity as that notifier's listener, loads the empty-period message string, and
 * copies the intent extras into glonassId, tsFrom, tsTo and gauge. Each setContentView override
 * then fires the notifier, so onViewChanged looks up the chart and list views and calls main().
 * The preloader, finish and history display methods pass the superclass versions to the main
 * thread. getAndShowGaugeHistory runs its superclass version on a background thread, and
 * IntentBuilder_ writes the extras under the keys injectExtras_ reads.
 */
package com.draralor.automap.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.draralor.automap.R;
import com.draralor.automap.models.Gauge;
import com.draralor.automap.models.GaugeHistory;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ReportGaugesActivity_
    extends ReportGaugesActivity
    implements HasViews, OnViewChangedListener
{

    public final static String GLONASS_ID_EXTRA = "glonassId";
    public final static String TS_FROM_EXTRA = "tsFrom";
    public final static String TS_TO_EXTRA = "tsTo";
    public final static String GAUGE_EXTRA = "gauge";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The shared current notifier is swapped for this activity's own so that the registration
        // in init_ lands on it. init_ runs before super.onCreate, so the fields and listener are
        // ready when a layout is set, and the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        no_events_during_this_period = resources_.getString(R.string.no_events_during_this_period);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the content is set lets onViewChanged find the views. Every call to any
        // of the three overloads repeats the lookup and calls main() again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IntentBuilder_
        intent(Context context)
    {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_
        intent(androidx.fragment.app.Fragment supportFragment)
    {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        chart = ((LinearLayout) hasViews.internalFindViewById(R.id.chart));
        gaugesList = ((ListView) hasViews.internalFindViewById(R.id.gaugesList));
        // main() runs only after both views are looked up; a layout lacking either id leaves that
        // field null.
        main();
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        // With no extras bundle every field keeps its prior value, and a missing key leaves just
        // that field untouched. A present value must be a Long, or a Gauge for the gauge key, or
        // the cast throws ClassCastException.
        if (extras_!= null) {
            if (extras_.containsKey(GLONASS_ID_EXTRA)) {
                glonassId = ((Long) extras_.getSerializable(GLONASS_ID_EXTRA));
            }
            if (extras_.containsKey(TS_FROM_EXTRA)) {
                tsFrom = ((Long) extras_.getSerializable(TS_FROM_EXTRA));
            }
            if (extras_.containsKey(TS_TO_EXTRA)) {
                tsTo = ((Long) extras_.getSerializable(TS_TO_EXTRA));
            }
            if (extras_.containsKey(GAUGE_EXTRA)) {
                gauge = ((Gauge) extras_.getSerializable(GAUGE_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A later intent refreshes the fields too, but keys absent from it keep their old values.
        injectExtras_();
    }

    public void showPreloader() {
        // Hands the superclass method to the main thread via UiThreadExecutor with an empty id and
        // no delay, so it can be called from a background thread. The other display, preloader and
        // finish wrappers work the same way.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ReportGaugesActivity_.super.showPreloader();
            }

        }
        , 0);
    }

    public void dismissPreloader() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ReportGaugesActivity_.super.dismissPreloader();
            }

        }
        , 0);
    }

    public void finishActivity() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ReportGaugesActivity_.super.finishActivity();
            }

        }
        , 0);
    }

    public void showTableHistory(final java.util.List<GaugeHistory> value) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ReportGaugesActivity_.super.showTableHistory(value);
            }

        }
        , 0);
    }

    public void showPlotHistory(final java.util.List<GaugeHistory> value) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ReportGaugesActivity_.super.showPlotHistory(value);
            }

        }
        , 0);
    }

    public void getAndShowGaugeHistory() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    ReportGaugesActivity_.super.getAndShowGaugeHistory();
                } catch (Throwable e) {
                    // Any Throwable, errors included, goes to the default uncaught handler instead
                    // of dying silently inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ReportGaugesActivity_.IntentBuilder_>
    {

        /**
         * Set only by the Fragment constructor; when set, startForResult launches through the
         * fragment so the result returns to it.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ReportGaugesActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment must be attached, since getActivity() otherwise returns null and the
            // builder has no context.
            super(fragment.getActivity(), ReportGaugesActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch order is the fragment first, then an Activity context with request code and
            // options. Any other context starts the activity plainly, dropping the request code
            // and options, so no result comes back.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

        public ReportGaugesActivity_.IntentBuilder_ glonassId(Long glonassId) {
            // The key equals GLONASS_ID_EXTRA, as the tsFrom, tsTo and gauge keys equal theirs. A
            // null value is still stored, so injectExtras_ sees the key and assigns null.
            return super.extra("glonassId", glonassId);
        }

        public ReportGaugesActivity_.IntentBuilder_ tsFrom(Long tsFrom) {
            return super.extra("tsFrom", tsFrom);
        }

        public ReportGaugesActivity_.IntentBuilder_ tsTo(Long tsTo) {
            return super.extra("tsTo", tsTo);
        }

        public ReportGaugesActivity_.IntentBuilder_ gauge(Gauge gauge) {
            return super.extra("gauge", gauge);
        }

    }

}
