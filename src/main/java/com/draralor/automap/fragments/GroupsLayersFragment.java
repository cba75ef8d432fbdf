/*
 * Shows the groups held in the GROUPS_LAYERS store as a list and, when a row is tapped, replaces
 * itself with a LayersFragment built from that row's name and id text. The list and its scroll
 * state are kept in two places: the normal saved-instance bundle, and a bundle kept by the
 * activity under makeTag(), which onDestroy writes and onActivityCreated reads back. Loading goes
 * through getLayers and then setLayers. newInstance returns GroupsLayersFragment_, whose overrides
 * run the load off the UI thread and the view update on it. When the list is empty, an error panel
 * with a reload button is shown instead.
 */
package com.draralor.automap.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.adapters.LayersGroupsArrayAdapter;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.GroupLayers;
import com.draralor.automap.stores.StoreManager;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;

public class GroupsLayersFragment extends BaseFragment {

    private static final String LOG_TAG = "GroupsLayersFragment";

    /**
     * Set from the host activity in onActivityCreated; the click handler and onDestroy use it, so
     * they rely on that step having run.
     */
    private FragmentsCallbacks mCallbacks;
    private ListView          mListView;
    private RelativeLayout        mErrorInfo;

    /**
     * Null until the first load or restore; setLayers calls isEmpty on it, so it must be set
     * before that call.
     */
    private ArrayList<GroupLayers> groupsLayers;
    /**
     * Scroll state of the list, written by saveListViewPosition and restored in onResume; it goes
     * into both saved bundles.
     */
    private Parcelable mListViewState;

    private LayersGroupsArrayAdapter mLayersGroupsArrayAdapter = null;


    /**
     * Returns the subclass so that getLayers and setLayers dispatch to its threaded versions.
     */
    public static GroupsLayersFragment newInstance() {
        return new GroupsLayersFragment_();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void filter(String text) {
        // The adapter exists only once a non-empty list has been shown; before that the text is
        // dropped, and each later setLayers makes a fresh adapter with no filter.
        if(mLayersGroupsArrayAdapter != null) {
            mLayersGroupsArrayAdapter.getFilter().filter(text);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = view.findViewById(R.id.listView);
        mErrorInfo = view.findViewById(R.id.errorInfo);

        // The reload button sits inside the error panel, which setLayers shows only when the list
        // is empty.
        RelativeLayout btnreload = mErrorInfo.findViewById(R.id.btnReload);
        btnreload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLayers();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Saving the scroll state first lets the list come back at the same row when this
                // fragment is shown again.
                saveListViewPosition();
                // Name and id are read from the tapped row's views, not from groupsLayers by
                // position, so the row layout must hold both views.
                TextView layerId = view.findViewById(R.id.textLayerId);
                TextView layerName = view.findViewById(R.id.layerName);
                String lName = layerName.getText().toString();
                String lId = layerId.getText().toString();

                mCallbacks.getNavigationHelper().setFragment(LayersFragment.newInstance(lName, lId) ,false);
            }
        });
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        mTitle = getString(R.string.layers);
        showTitle();

        // The activity must implement FragmentsCallbacks, or this cast throws.
        mCallbacks = (FragmentsCallbacks)getActivity();

        // A system-saved bundle takes precedence over the activity's copy; the activity's copy
        // holds what onDestroy stored under the same tag.
        Bundle state = null;
        if (savedInstanceState != null) {
            state = savedInstanceState;
        } else {
            state = mCallbacks.getSavedStates().getBundle(makeTag());
        }

        // A bundle saved before the load ended holds no list; the layers are loaded again then.
        if (state != null && state.getParcelableArrayList("groupsLayers") != null) {
            groupsLayers = state.getParcelableArrayList("groupsLayers");
            mListViewState = state.getParcelable("mListViewState");
            setLayers();
        } else {
            getLayers();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (getActivity() == null) return;
        if (!hidden) {
            // A missing or empty list is loaded again each time the fragment is shown.
            if(groupsLayers == null || groupsLayers.size() == 0)
                getLayers();
            if (mLayersGroupsArrayAdapter != null) {
                mLayersGroupsArrayAdapter.notifyDataSetChanged();
            }
        }
    }




    @Override
    public void onResume() {
        super.onResume();
        dismissProgressDialog();
        setListViewPosition();

        // Loads only when this fragment's tag matches the last fragment tag the navigation helper
        // holds.
        if (((FragmentsCallbacks)getActivity()).getNavigationHelper().getLastFragmentTag().equals(makeTag())) {
            if ((groupsLayers == null || groupsLayers.size() == 0)){
                mListView.setVisibility(View.VISIBLE);
                showProgressDialog();
                getLayers();
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        dismissProgressDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Refreshes the scroll state before it is written, so the bundle holds the current
        // position.
        saveListViewPosition();
        outState.putParcelable("mListViewState", mListViewState);
        outState.putParcelableArrayList ("groupsLayers", groupsLayers);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending load that uses the same task id as GroupsLayersFragment_.getLayers,
        // whether or not a list was loaded.
        BackgroundExecutor.cancelAll("groupsLayersThread", true);
        // Only a non-empty list is kept; otherwise any older bundle under this tag is removed, so
        // the next instance loads again.
        if (groupsLayers != null && !groupsLayers.isEmpty()) {
            saveListViewPosition();
            Bundle state = new Bundle();
            state.putParcelableArrayList("groupsLayers", groupsLayers);
            state.putParcelable("mListViewState", mListViewState);

            mCallbacks.getSavedStates().putBundle(makeTag(), state);
        } else {
            if (mCallbacks.getSavedStates().containsKey(makeTag())) {
                mCallbacks.getSavedStates().remove(makeTag());
            }
        }
    }

    protected void getLayers() {
        // The store's getAll result must be an ArrayList for this cast to hold. In
        // GroupsLayersFragment_ this body runs on a background thread, and the setLayers call
        // below is posted to the UI thread.
        this.groupsLayers = (ArrayList<GroupLayers>) StoreManager.getInstance().getStore(Stores.GROUPS_LAYERS).getAll();
        setLayers();
    }


    protected void setLayers() {
        mErrorInfo.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);

        // With an empty list no adapter is made, so filter stays a no-op; the error panel offers a
        // reload instead.
        if (!groupsLayers.isEmpty()) {
            // A new adapter is built on each call, replacing any earlier one together with its
            // filter.
            mLayersGroupsArrayAdapter =  new LayersGroupsArrayAdapter(getActivity(), groupsLayers );
            mListView.setAdapter(mLayersGroupsArrayAdapter);
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mLayersGroupsArrayAdapter.notifyDataSetChanged();
            mListView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.GONE);
            mErrorInfo.setVisibility(View.VISIBLE);
        }

        dismissProgressDialog();
    }

    /**
     * Restores the saved scroll state of the list, if any.
     */
    private void setListViewPosition() {
        if (mListViewState != null) {
            mListView.onRestoreInstanceState(mListViewState);
        }
    }

    /**
     * Stores the current scroll state of the list.
     */
    private void saveListViewPosition() {
        mListViewState = mListView.onSaveInstanceState();
    }


}
