/*
 * Base for fragments that list Report items in a filterable ListView, with subclasses supplying
 * the item click handling, the title and getReports(). setReports binds mReportsList to the list
 * and restores its scroll position. The list and the scroll state are kept in two places: the
 * fragment's own instance-state bundle, and a bundle that onDestroy stores in the activity's
 * getSavedStates() under makeTag(), which onActivityCreated reads when no instance state exists.
 * Search uses an action-bar SearchView in handset mode and an in-layout SearchView otherwise, and
 * onConfigurationChanged carries the query across the switch.
 */
package com.draralor.automap.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.draralor.automap.R;
import com.draralor.automap.adapters.JReportsArrayAdapter;
import com.draralor.automap.models.reports.Report;
import com.draralor.automap.utils.Utils;

import java.util.ArrayList;

public abstract class JReportsFragment extends BaseFragment {
    private static final String LOG_TAG = "JReportsFragment";
    protected JReportsArrayAdapter mReportsArrayAdapter;
    private View searchContainer;
    protected ArrayList<Report> mReportsList;
    ListView mReportsListView;
    private FragmentsCallbacks mCallbacks;
    private Parcelable mListViewState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_jreports, container, false);

        mReportsListView = view.findViewById(R.id.mReportsListView);
        mReportsListView.setClickable(false);

        setOnItemClickListener();

        searchContainer = view.findViewById(R.id.searchContainer);
        // Outside handset mode the search box sits in the layout, so no options menu is requested,
        // and onCreateOptionsMenu returns early.
        if (!Utils.inHandsetMode()) {
            searchContainer.setVisibility(View.VISIBLE);
            SearchView searchView = view.findViewById(R.id.mLandSearchView);
            configureLandSearch(searchView, getString(R.string.search_hint_reports));
        } else {
            setHasOptionsMenu(true);
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!Utils.inHandsetMode()) {
            return;
        }
        mSearchView.setQueryHint(getString(R.string.search_hint_reports));
        mSearchItem.setTitle(R.string.search_hint_reports);
        // Copies any query typed into the in-layout search view into the action-bar view, so a
        // search survives a switch into handset mode.
        String query = ((SearchView) searchContainer.findViewById(R.id.mLandSearchView)).getQuery().toString();
        if (!query.isEmpty()) {
            mSearchItem.expandActionView();
            mSearchView.setQuery(query, true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        setTitle();
        // The hosting activity must implement FragmentsCallbacks, or this cast throws
        // ClassCastException.
        mCallbacks = (FragmentsCallbacks) getActivity();
        if (savedState == null) {
            // Without instance state, the bundle that onDestroy stored under makeTag() is used
            // instead.
            savedState = mCallbacks.getSavedStates().getBundle(makeTag());
        }
        // A bundle saved before the reports arrived holds no list; they are loaded again then.
        if (savedState != null && savedState.getParcelableArrayList("mReportsList") != null) {
            mReportsList = savedState.getParcelableArrayList("mReportsList");
            mListViewState = savedState.getParcelable("mListViewState");
            setReports();
        } else {
            getReports();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        boolean inHandsetMode = Utils.inHandsetMode();
        // The options menu, and with it the action-bar search, exists only in handset mode.
        setHasOptionsMenu(inHandsetMode);
        if (inHandsetMode) {
            // Rebuilds the menu so onCreateOptionsMenu adds the search item and copies the
            // in-layout query into it.
            getActivity().invalidateOptionsMenu();
            searchContainer.setVisibility(View.GONE);
        } else {
            searchContainer.setVisibility(View.VISIBLE);
            if (mSearchView != null) {
                final SearchView landSearchView = searchContainer.findViewById(R.id.mLandSearchView);
                // The in-layout view is configured only once, detected by whether its hint is
                // already the reports hint.
                if (!getString(R.string.search_hint_reports).equals(landSearchView.getQueryHint())) {
                    configureLandSearch(landSearchView, getString(R.string.search_hint_reports));
                }
                final String actionQuery = mSearchView.getQuery().toString();
                // Setting the query is posted to run later on the UI thread, and passing true
                // submits it so the filter is applied again.
                landSearchView.post(new Runnable() {
                    @Override
                    public void run() {
                        landSearchView.setQuery(actionQuery, true);
                    }
                });
                // The action view is collapsed because the search now lives in the layout.
                mSearchItem.collapseActionView();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list's scroll state is captured at this point, so the saved position is current.
        saveListViewPosition();
        outState.putParcelable("mListViewState", mListViewState);
        outState.putParcelableArrayList("mReportsList", mReportsList);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // With no reports, any stored bundle is removed so the next creation calls getReports()
        // again.
        if (mReportsList == null || mReportsList.isEmpty()) {
            if (mCallbacks.getSavedStates().containsKey(makeTag())) {
                mCallbacks.getSavedStates().remove(makeTag());
            }
        } else {
            // With reports, for example three items scrolled to the second, the list and its
            // scroll state are stored under makeTag() for the next instance.
            saveListViewPosition();
            Bundle state = new Bundle();
            state.putParcelable("mListViewState", mListViewState);
            state.putParcelableArrayList("mReportsList", mReportsList);
            mCallbacks.getSavedStates().putBundle(makeTag(), state);
        }
    }

    protected abstract void setOnItemClickListener();

    protected abstract void setTitle();

    protected abstract void getReports();

    protected void setReports() {
        setTitle();
        // A null or empty list hides the activity's reportsContainer, and no adapter is created.
        if (mReportsList != null && mReportsList.size() > 0) {
            mReportsArrayAdapter = new JReportsArrayAdapter(getActivity(), mReportsList);
            mReportsListView.setAdapter(mReportsArrayAdapter);
            mReportsArrayAdapter.notifyDataSetChanged();
            // Scrolling is restored only after the adapter is set, since the list has no rows to
            // position before then.
            setListViewPosition();
        } else {
            getActivity().findViewById(R.id.reportsContainer).setVisibility(View.GONE);
        }
    }

    private void setListViewPosition() {
        if (mListViewState != null) {
            mReportsListView.onRestoreInstanceState(mListViewState);
        }
    }

    protected void saveListViewPosition() {
        mListViewState = mReportsListView.onSaveInstanceState();
    }

    @Override
    public void filter(String query) {
        // Until setReports creates an adapter, filtering does nothing.
        if (mReportsArrayAdapter != null) {
            mReportsArrayAdapter.getFilter().filter(query);
        }
    }
}
