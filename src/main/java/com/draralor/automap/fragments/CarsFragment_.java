/*
 * Subclass of CarsFragment that supplies its layout and binds its view fields through the
 * AndroidAnnotations view-change mechanism. In onCreate it swaps in its own OnViewChangedNotifier
 * so that init_ registers this fragment as a listener on it, and then restores the previous
 * notifier. onCreateView inflates fragment_cars when the superclass returns no view. onViewCreated
 * fires the notifier, which calls onViewChanged to look up the four views by id. onDestroyView
 * clears the stored root and those fields.
 */
package com.draralor.automap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;

import com.draralor.automap.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CarsFragment_ extends CarsFragment
        implements HasViews, OnViewChangedListener {

    /**
     * build() returns this subclass, so fragments made through the builder get the view binding
     * below along with the builder's collected arguments.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, CarsFragment> {
        @Override
        public CarsFragment build() {
            CarsFragment_ fragment_ = new CarsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ registers with whichever notifier is current, so the replacement must happen
        // before init_, and the old notifier is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so any lookup made at those
        // times yields null fields.
        return contentView_ == null ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // A view built by the superclass takes precedence; only a null result inflates the default
        // layout, which is not attached to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_cars, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        carsListView = null;
        searchContainer = null;
        mLandSearchView = null;
        showInactive = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fields are bound only after super.onViewCreated returns, so they are not yet set
        // while the superclass method runs.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        carsListView = hasViews.internalFindViewById(R.id.carsListView);
        searchContainer = hasViews.internalFindViewById(R.id.searchContainer);
        mLandSearchView = hasViews.internalFindViewById(R.id.mLandSearchView);
        showInactive = hasViews.internalFindViewById(R.id.showInactive);
    }
}
