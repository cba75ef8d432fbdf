/*
 * Adds view binding and saved-state handling to JReportResultLoadingFragment through the
 * AndroidAnnotations view-change notifier. In onCreate the fragment registers itself as a listener
 * on its own notifier and restores mRequestString from the saved bundle. onCreateView keeps the
 * root view so internalFindViewById can search it. onViewCreated then fires the notifier, which
 * binds cancelBtn and calls main(). FragmentBuilder_ creates instances of this subclass with the
 * builder's arguments.
 */
package com.draralor.automap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.draralor.automap.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class JReportResultLoadingFragment_
        extends JReportResultLoadingFragment
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this fragment's own, so the registration in init_
        // attaches to it, and it is put back afterwards so no other notifier is changed.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so mRequestString is already restored when the
        // parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        // contentView_ is null before onCreateView and again after onDestroyView, so lookups
        // outside that window return null.
        if (view == null) {
            return null;
        }
        return (T) view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The parent's view wins, and the fixed layout is inflated only when the parent returns
        // none.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_jreport_result_loading, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Both references point into the destroyed view hierarchy and are rebuilt on the next
        // onViewChanged.
        cancelBtn = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // cancelBtn is bound before main() runs, so main can use it.
        cancelBtn = (Button) hasViews.internalFindViewById(R.id.cancelBtn);
        main();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in restoreSavedInstanceState_.
        outState.putString("mRequestString", mRequestString);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On a first creation there is no bundle, and mRequestString keeps whatever value it
        // already has.
        if (savedInstanceState == null) {
            return;
        }
        mRequestString = savedInstanceState.getString("mRequestString");

    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, JReportResultLoadingFragment> {

        @Override
        public JReportResultLoadingFragment build() {
            JReportResultLoadingFragment_ fragment_ = new JReportResultLoadingFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
