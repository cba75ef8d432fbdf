/*
 * Bubble that lists what a layer lookup found at a tapped point. onOpen passes the JSON result to
 * LayersObjectsManager and shows the first layer's object title. It also shows how many more
 * objects were found and wires the "more" button to open LayersObjectsFragment for that layer.
 * Releasing a touch on the bubble closes it. Any exception while filling it is sent to
 * Crashlytics, and the listener is then not notified.
 */
package com.draralor.automap.osmdroid.Layers;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.R;
import com.draralor.automap.fragments.FragmentsCallbacks;
import com.draralor.automap.fragments.LayersObjectsFragment;
import com.draralor.automap.network.LayersObjectsManager;
import com.draralor.automap.osmdroid.InfoWindowListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.views.MapView;

public class MyTilesOverlayInfoWindow extends InfoWindow {

    private static final String LOG_TAG = "MyTilesOverlayInfo";
    private TextView mLayerNameField;
    private Button mBtnMore;

    private LinearLayout mCounterField;
    private TextView mFoundLayersCount;

    private InfoWindowListener mListener;
    /**
     * Fetched again from getInstance() on every open and given the new result through setData.
     */
    private LayersObjectsManager LOManager;

    public MyTilesOverlayInfoWindow(int layoutResId, MapView mapView, InfoWindowListener listener) {
        super(layoutResId, mapView);

        mLayerNameField = mView.findViewById(R.id.layerName);
        mBtnMore = mView.findViewById(R.id.btnMore);
        mFoundLayersCount = mView.findViewById(R.id.foundLayersCount);
        mCounterField = mView.findViewById(R.id.infoBlock_2);

        // Returning true takes every touch on the bubble away from the map below. Child views such
        // as the button still get their own touches first.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    close();
                }
                return true;
            }
        });

        mListener = listener;
    }

    @Override
    public void onOpen(Object item) {
        try {
            LOManager = LayersObjectsManager.getInstance();
            // The item must be a JSONObject; anything else throws here and is caught below.
            LOManager.setData((JSONObject)item);

            final JSONObject firstLayerInfo = LOManager.getFirstLayerInfo();
            String layerName = LOManager.getObjectTitle(firstLayerInfo, 0);
            mLayerNameField.setText(layerName);

            setCountOfObjects();

            mBtnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A missing layerId gives 0, which skips navigation but still closes the
                    // bubble.
                    Long layerId = firstLayerInfo.optLong("layerId", 0);

                    if (layerId != 0) {
                        // The bubble's context must be an activity implementing
                        // FragmentsCallbacks.
                        FragmentsCallbacks callbacks = (FragmentsCallbacks) mView.getContext();
                        callbacks.getNavigationHelper().setFragment(LayersObjectsFragment.newInstance(layerId, 0), true);
                    }
                    close();
                }
            });

            // The listener is notified last, only after the bubble was filled without error.
            if (mListener != null) {
                mListener.onOpen();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }

    private void setCountOfObjects() throws JSONException {
        int totalCount = LOManager.getFoundedObjectsCount();

        // The title already shows one object, so the counter shows the rest: 4 found shows "3",
        // and 0 or 1 hides the block.
        if (totalCount > 1) {
            mCounterField.setVisibility(View.VISIBLE);
            mFoundLayersCount.setText(String.valueOf(totalCount - 1));
        } else {
            mCounterField.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClose() {
    }
}
