/*
 * Shows the group layers of one layerID from the GROUPS_LAYERS store as a multiple-choice list.
 * newInstance builds a LayersFragment_ with the title and layerID arguments. onViewCreated shows
 * the title and a progress dialog, then calls getLayers. getLayers reads the store and calls
 * setLayers, which binds the adapter and dismisses the dialog. The background task named
 * "groupsLayersThread" is cancelled in onDestroy.
 */
package com.draralor.automap.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.draralor.automap.R;
import com.draralor.automap.adapters.LayersArrayAdapter;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.layers.GroupLayer;
import com.draralor.automap.stores.GroupsLayers;
import com.draralor.automap.stores.StoreManager;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;

public class LayersFragment extends BaseFragment {

    private static final String LOG_TAG = "LayersFragment";

    private LayersArrayAdapter mLayersArrayAdapter = null;
    private ListView mListView;

    private List<GroupLayer> mLayerList;

    public static LayersFragment newInstance(String title, String layerID) {
        // The subclass is created so its getLayers and setLayers overrides are the ones that run.
        LayersFragment_ layersFragment = new LayersFragment_();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("layerID", layerID);
        layersFragment.setArguments(args);
        return layersFragment;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing the menu each time it is prepared leaves this fragment with no option items.
        menu.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissProgressDialog();
    }

    @Override
    public void onDestroy() {
        // Cancels the background store lookup by its id, interrupting it if it is running, before
        // the fragment is torn down.
        BackgroundExecutor.cancelAll("groupsLayersThread", true);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitle = getArguments().getString("title");
        showTitle();
        mListView = view.findViewById(R.id.listView);
        showProgressDialog();
        getLayers();
    }

    protected void getLayers() {
        GroupsLayers groupsLayersStore = (GroupsLayers) StoreManager.getInstance().getStore(Stores.GROUPS_LAYERS);
        mLayerList = groupsLayersStore.getGroupLayersById(getArguments().getString("layerID")).getGroupLayers();
        setLayers();
    }

    protected void setLayers() {
        // An empty list gets no adapter, but the progress dialog is still dismissed below.
        if (mLayerList.size() != 0) {
            mLayersArrayAdapter = new LayersArrayAdapter(getActivity(), mLayerList, mListView);
            mListView.setAdapter(mLayersArrayAdapter);
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
        dismissProgressDialog();
    }

}
