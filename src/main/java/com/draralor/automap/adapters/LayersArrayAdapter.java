package com.draralor.automap.adapters;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.draralor.automap.R;
import com.draralor.automap.fragments.FragmentsCallbacks;
import com.draralor.automap.fragments.MapFragment;
import com.draralor.automap.models.layers.GroupLayer;
import com.draralor.automap.models.layers.Layer;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.osmdroid.MapHelper;

import java.util.List;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;

/**
 * Rows are the layers of one group with a checkbox. Tapping a row switches the layer on or off,
 * redraws the map layers and, when switched on, moves the map to the layer's extent.
 */
public class LayersArrayAdapter extends ArrayAdapter<GroupLayer> {

    /**
     * The same list given to the super constructor, so positions agree with the inherited
     * getCount.
     */
    private List<GroupLayer> mList;
    private Activity mContext;

    public LayersArrayAdapter(Activity context, List<GroupLayer> list, ListView listView) {
        super(context, R.layout.list_item_layers, list);

        mContext = context;
        mList = list;

        // Building the adapter replaces any item click listener already on this ListView.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The layer objects are the store's own, so the selection is what the map draws.
                Layer layer = mList.get(position).getLayer();
                layer.setSelected(!layer.isSelected());
                // The checkbox is refreshed before the map redraw, so the row shows the new state.
                notifyDataSetChanged();
                redrawLayers();
                // Only a layer that was just switched on moves the map; switching one off leaves
                // the view in place.
                if (layer.isSelected()) {
                    showLayerBbox(layer.getId());
                }
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            row = inflater.inflate(R.layout.list_item_layers, parent, false);
        }

        Layer layer = mList.get(position).getLayer();

        CheckBox layerName = row.findViewById(R.id.checkBoxLayerName);
        // Set on every bind, including recycled rows.
        layerName.setButtonDrawable(R.drawable.checkbox_item_background);
        layerName.setText(layer.getName());
        // The checked state comes from the layer model on every bind, so recycled rows show the
        // right layer.
        layerName.setChecked(layer.isSelected());

        return row;
    }

    /**
     * drawLayers rebuilds the overlay only when asked to, and draws nothing until layers are
     * enabled on the map.
     */
    private void redrawLayers() {
        // The hosting activity must implement FragmentsCallbacks, or this cast throws.
        MapFragment map = ((FragmentsCallbacks) mContext).getMapFragment();
        map.getLayerController().setNeedToRedraw(true);
        map.setLayersEnabled();
        map.drawLayers();
    }

    private void showLayerBbox(final Long layerId) {
        // The extent is fetched off the UI thread; onPostExecute moves the map on the UI thread.
        new AsyncTask<Void, Void, BoundingBoxWrapper>() {
            @Override
            protected BoundingBoxWrapper doInBackground(Void... params) {
                try {
                    return Api.getService().getLayerBbox(TokenManager.getToken().getValue(), layerId);
                } catch (Exception e) {
                    // Without an extent the layer is still drawn; the map just stays where it is.
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(BoundingBoxWrapper bbox) {
                if (bbox == null) {
                    return;
                }
                MapView mapView = ((FragmentsCallbacks) mContext).getMapFragment().mapView;
                BoundingBoxE6 box = bbox.toBoundingBoxE6();
                // The zoom is set first, then the map is centred on the middle of the box.
                mapView.getController().setZoom(MapHelper.getBoundsZoom(mapView, box, false));
                mapView.getController().setCenter(box.getCenter());
            }
        }.execute();
    }

    /**
     * Body of GET /geoportal/layers/{id}/bbox: {"bbox": [west, south, east, north]} in degrees,
     * the same order as a graphical report's extent.
     */
    public static class BoundingBoxWrapper {

        /**
         * Filled from JSON as four degrees. For example, [30.1, 59.8, 30.5, 60.0] becomes north
         * 60.0, east 30.5, south 59.8 and west 30.1.
         */
        private List<Double> bbox;

        public BoundingBoxE6 toBoundingBoxE6() {
            // BoundingBoxE6 takes north, east, south, west.
            return new BoundingBoxE6(bbox.get(3), bbox.get(2), bbox.get(1), bbox.get(0));
        }
    }
}
