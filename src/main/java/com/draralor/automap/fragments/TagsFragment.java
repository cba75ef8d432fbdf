package com.draralor.automap.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.adapters.TagsArrayAdapter;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.models.Tag;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Tag filter: only cars carrying at least one selected tag are shown on the map and in the cars
 * list. With every tag selected there is no filter at all, so untagged cars show too.
 */
public class TagsFragment extends BaseFragment {

    TextView toggleAllTags;
    ListView mTagsListView;
    LinearLayout tagsContainer;

    private List<Tag> mTagsList;
    private TagsArrayAdapter mTagsArrayAdapter;
    private FragmentsCallbacks mCallbacks;
    /**
     * True when every tag is checked. It decides the toggle text and whether the filter is null.
     */
    private boolean mAllChecked;

    /**
     * Returns the subclass, which binds the views and runs the loaders on their threads.
     */
    public static TagsFragment newInstance() {
        return new TagsFragment_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * The activity must implement FragmentsCallbacks, or this cast throws ClassCastException.
     */
    void main() {
        mTitle = getString(R.string.fragment_tags);
        showTitle();
        mCallbacks = (FragmentsCallbacks) getActivity();

        // Outside handset mode the search view is part of this layout and is shown here.
        if (!Utils.inHandsetMode()) {
            searchContainer = getView().findViewById(R.id.searchContainer);
            searchContainer.setVisibility(View.VISIBLE);
            configureLandSearch((SearchView) searchContainer.findViewById(R.id.mLandSearchView), getString(R.string.search_hint_tags));
        }

        // The row checkbox has no listener of its own, so the row click changes the model.
        mTagsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is taken from the adapter, whose positions follow the search filter
                // rather than mTagsList.
                Tag tag = mTagsArrayAdapter.getItem(position);
                tag.isSelected = !tag.isSelected;
                mTagsArrayAdapter.notifyDataSetChanged();
                // Recomputes the filter and redraws the map. The rows were already refreshed
                // above.
                countChecked();
            }
        });

        toggleAllTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to toggle before the tags are loaded.
                if (mTagsList == null) return;
                // Checks every tag unless all were checked, and otherwise clears them all. With
                // none checked, no car passes the filter.
                mAllChecked = !mAllChecked;
                for (Tag tag : mTagsList) {
                    tag.isSelected = mAllChecked;
                }
                mTagsArrayAdapter.notifyDataSetChanged();
                countChecked();
            }
        });

        // Dismissed by setTags or reportException when getTags ends.
        showProgressDialog();
        getTags();
    }

    @Override
    public void onDestroy() {
        // Cancels work queued under "tagsThread", interrupting it if it is running, so it does not
        // outlive the fragment.
        BackgroundExecutor.cancelAll("tagsThread", true);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hands the detached fragment to the leak watcher.
        AutomapApplication.getRefWatcher(getActivity()).watch(this);
    }

    /**
     * Runs in the background. The checked state follows the current filter: no filter means every
     * tag is checked.
     */
    protected void getTags() {
        try {
            mTagsList = StoreManager.getInstance().getStore(Stores.TAGS).getAll();
            List<Long> ids = mCallbacks.getCarsTagIds();
            // Starts true and stays true only if every tag is checked. An empty tag list leaves it
            // true.
            mAllChecked = true;
            for (Tag tag : mTagsList) {
                tag.isSelected = ids == null || ids.contains(tag.getId());
                mAllChecked &= tag.isSelected;
            }
            setTags();
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Runs on the UI thread; also refreshes the list after countChecked. A recreated view gets a
     * new adapter.
     */
    protected void setTags() {
        if (mTagsListView.getAdapter() == null) {
            mTagsArrayAdapter = new TagsArrayAdapter(getActivity(), mTagsList);
            mTagsListView.setAdapter(mTagsArrayAdapter);
        } else {
            mTagsArrayAdapter.notifyDataSetChanged();
        }
        // Shows hide_all when every tag is checked, because a tap will then clear them all.
        toggleAllTags.setText(mAllChecked ? R.string.hide_all : R.string.show_all);
        dismissProgressDialog();
    }

    protected void reportException(Exception e) {
        // Only connection errors get a message. Any other error just dismisses the spinner.
        if (e instanceof NoConnectionException)
            Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
        else if (e instanceof NoHttpResponseException)
            Toast.makeText(getActivity(), getString(R.string.server_is_not_available), Toast.LENGTH_LONG).show();
        e.printStackTrace();
        dismissProgressDialog();
    }

    /**
     * Runs in the background: turns the checked tags into the cars' tag filter, marks each car
     * for the statistics, then redraws the map.
     */
    void countChecked() {
        ArrayList<Long> ids = new ArrayList<>();
        for (Tag tag : mTagsList) {
            if (tag.isSelected) ids.add(tag.getId());
        }
        // An empty tag list gives 0 == 0, so it counts as all checked and the filter stays null.
        mAllChecked = ids.size() == mTagsList.size();
        // With every tag checked there is no filter (null); with none checked no car passes.
        ArrayList<Long> filter = mAllChecked ? null : ids;
        mCallbacks.setCarsTagIds(filter);

        List<Car> cars = ((Cars) StoreManager.getInstance().getStore(Stores.CARS)).getAll();
        for (Car car : cars) {
            car.setEnabledByTags(filter == null || Cars.isCarTagSelected(car, filter));
        }

        // The map is redrawn on the UI thread because this method runs in the background.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallbacks.updateMapStatistics();
                mCallbacks.updateMap();
            }
        });
        // Refreshes the checks and the toggle text. Its dismiss does nothing when no dialog is
        // shown.
        setTags();
    }

    @Override
    public void filter(String query) {
        // Null until the tags have loaded, so a query typed before then is dropped.
        if (mTagsArrayAdapter != null) {
            mTagsArrayAdapter.getFilter().filter(query);
        }
    }
}
