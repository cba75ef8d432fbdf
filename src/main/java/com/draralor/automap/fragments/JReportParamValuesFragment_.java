/*
 * Wires the values fragment to the AndroidAnnotations runtime. It copies the "param" and
 * "reportId" arguments into fields during onCreate and inflates fragment_jreport_param_values when
 * the base class gives no view. After each onViewCreated it finds the list view and calls main().
 * It runs the two loaders on named BackgroundExecutor tasks and posts setListItems and
 * reportException to the UI thread. On onDestroyView it clears the view references, and the base
 * class checks for that null.
 */
package com.draralor.automap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draralor.automap.R;
import com.draralor.automap.enums.JReportParamValueType;
import com.draralor.automap.models.reports.JReportParameterValue;
import com.draralor.automap.models.reports.ReportParameter;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class JReportParamValuesFragment_
    extends JReportParamValuesFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Argument keys that must match those written by newInstance and the builder. The "paramType"
     * key has no constant, because main() reads it directly.
     */
    public final static String M_PARAM_ARG = "param";
    public final static String M_REPORT_ID_ARG = "reportId";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // This fragment's notifier stays installed while init_ registers the listener, so the
        // registration lands on this fragment. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return ((T) view.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_jreport_param_values, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Setting the list to null is how setListItems and reportException in the base class
        // detect a result that arrives too late.
        paramValuesList = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, so main() runs again each time a new view is created, for
        // example when the fragment comes back from the back stack.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The list must be found before main() runs, because main() sets its click listener
        // straight away.
        paramValuesList = hasViews.internalFindViewById(R.id.paramValuesList);
        main();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // Without arguments, or without a key, the field keeps its default: null for mParam and 0
        // for mReportId.
        if (args_!= null) {
            if (args_.containsKey(M_PARAM_ARG)) {
                mParam = ((ReportParameter) args_.getParcelable(M_PARAM_ARG));
            }
            if (args_.containsKey(M_REPORT_ID_ARG)) {
                mReportId = args_.getLong(M_REPORT_ID_ARG);
            }
        }
    }

    @Override
    protected void setListItems(final List<JReportParameterValue> listItems) {
        // Posts to the main thread with no delay, because the loaders call this from a background
        // task and it touches views.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                JReportParamValuesFragment_.super.setListItems(listItems);
            }

        }, 0L);
    }

    @Override
    protected void reportException(final Exception e) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                JReportParamValuesFragment_.super.reportException(e);
            }

        }, 0L);
    }

    @Override
    protected void getNoPromptParameterValues(final JReportParamValueType paramType) {
        // The id "noPromptParamValuesThread" is what onDestroy passes to cancelAll.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("noPromptParamValuesThread", 0L, "") {


            @Override
            public void execute() {
                try {
                    JReportParamValuesFragment_.super.getNoPromptParameterValues(paramType);
                } catch (Throwable e) {
                    // Errors go to the default uncaught handler, so they fail as they would on the
                    // main thread instead of disappearing inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }

            }

        });
    }

    @Override
    protected void getLibs(final JReportParamValueType paramType) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("libsParamValuesThread", 0L, "") {


            @Override
            public void execute() {
                try {
                    JReportParamValuesFragment_.super.getLibs(paramType);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }

            }

        });
    }

    /**
     * Another way to create the fragment. It writes only the param and report id, under the same
     * keys injectFragmentArguments_ reads.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, JReportParamValuesFragment>
    {


        @Override
        public JReportParamValuesFragment build() {
            JReportParamValuesFragment_ fragment_ = new JReportParamValuesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ mParam(ReportParameter mParam) {
            args.putParcelable(M_PARAM_ARG, mParam);
            return this;
        }

        public FragmentBuilder_ mReportId(long mReportId) {
            args.putLong(M_REPORT_ID_ARG, mReportId);
            return this;
        }

    }

}
