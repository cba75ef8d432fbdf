/*
 * Shows one object of a map layer: its images in a slider, its name and a table of its attribute
 * fields, followed by lists of objects from linked layers that open another instance of this
 * fragment when tapped. The LayersObjectsFragment_ subclass supplies mMainLayerId and mObjectIndex
 * from the arguments, binds the view fields and then calls main(). main() takes the title from the
 * GROUPS_LAYERS store, then reads the layer JSON and the linked-layers JSON from the
 * LayersObjectsManager singleton and builds the views from them. For images, a synchronous
 * Retrofit request for the layer decides whether to ask asynchronously for the object's EIS files,
 * and the image entries among them become slider pages. Tapping a list item replaces this fragment
 * in R.id.container with a new one for that layer and index.
 */
package com.draralor.automap.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.draralor.automap.R;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.models.layers.EIS;
import com.draralor.automap.models.layers.File;
import com.draralor.automap.models.layers.Layer;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.LayersObjectsManager;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.stores.GroupsLayers;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Utils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LayersObjectsFragment extends BaseFragment {
    private static final String LOG_TAG = LayersObjectsFragment.class.getSimpleName();
    /**
     * Type id that marks an EIS file as an image; only files with this id become slider pages or
     * are counted. It is public and not final, so other code can change it at runtime.
     */
    public static int IMAGE_TYPE = 3;

    /**
     * The view fields are assigned in LayersObjectsFragment_.onViewChanged and set back to null in
     * its onDestroyView, so they can only be used between those two calls.
     */
    LinearLayout layersList;

    TextView objectNameField;

    TableLayout layerInfoTable;

    SliderLayout slider;

    ScrollView scrollView;

    private LayersObjectsManager mLOManager;

    /**
     * Id of the layer whose object is shown. It also tells the main layer apart from linked layers
     * when the lists are built.
     */
    Long mMainLayerId;

    /**
     * Position of the shown object in the main layer's features array, and in that layer's list of
     * object titles.
     */
    int mObjectIndex;

    /**
     * Creates the LayersObjectsFragment_ subclass so that argument injection and view binding take
     * place. mainLayerId is unboxed with longValue(), so a null id throws NullPointerException
     * here.
     */
    public static LayersObjectsFragment newInstance(Long mainLayerId, int objectIndex) {
        LayersObjectsFragment layersObjectsFragment = new LayersObjectsFragment_();
        Bundle bundle = new Bundle();
        bundle.putLong(LayersObjectsFragment_.M_MAIN_LAYER_ID_ARG, mainLayerId.longValue());
        bundle.putInt(LayersObjectsFragment_.M_OBJECT_INDEX_ARG, objectIndex);
        layersObjectsFragment.setArguments(bundle);
        return layersObjectsFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes the BaseFragment progress dialog each time the fragment comes back to the
        // foreground.
        dismissProgressDialog();
    }

    /**
     * Runs after the views are bound, from LayersObjectsFragment_.onViewChanged. The cast below
     * requires the hosting activity to be a MainActivity.
     */
    public void main() {
        mTitle = ((GroupsLayers) StoreManager.getInstance().getStore(Stores.GROUPS_LAYERS)).getLayerById(mMainLayerId).getName();
        MainActivity activity = (MainActivity) getActivity();

        // In follow-car mode the follow-mode toolbar becomes the action bar and gets a left-arrow
        // navigation icon.
        if (activity.getMapFragment().isFollowCarMode()) {
            Toolbar toolbar = activity.findViewById(R.id.toolbar_follow_mode);
            if (toolbar != null)
                toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
            activity.setSupportActionBar(toolbar);
            if (activity.getSupportActionBar() != null)
                activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        showTitle();

        mLOManager = LayersObjectsManager.getInstance();
        // Any exception is only logged to Crashlytics. If showMainObjectInfo throws,
        // showObjectsList is skipped and no linked-layer lists are added.
        try {
            showMainObjectInfo();
            showObjectsList(mLOManager.getData());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onDestroy() {
        // the slider view may already be released in onDestroyView
        if (slider != null) {
            slider.stopAutoCycle();
        }

        // Cancels icon-loading tasks queued under the same id that
        // LayersObjectsFragment_.loadIconsAndShow uses; true lets a task that is already running
        // be interrupted.
        BackgroundExecutor.cancelAll("layersObjectsIconsLoadingThread", true);
        super.onDestroy();
    }

    /**
     * Starts image loading first, which runs in the background through the subclass, then sets the
     * name and fills the table from the same layer JSON. Network and JSON exceptions from the
     * manager propagate to main, which logs them.
     */
    private void showMainObjectInfo() throws JSONException, NoHttpResponseException, IOException, NoConnectionException {
        JSONObject objectInfo = mLOManager.getLayerInfoByLayerId(mMainLayerId);

        loadIconsAndShow(objectInfo);//Show pictures

        String objectName = mLOManager.getObjectTitle(objectInfo, mObjectIndex);//Show name of object
        objectNameField.setText(objectName);

        createTableInfo(objectInfo);//Show Info
    }

    /**
     * Walks the keys in the order the JSONObject returns them. Each key is only used to fetch its
     * value, a linked layer's JSON, and each value may add a header, a divider and a list to
     * layersList.
     */
    private void showObjectsList(JSONObject linkedLayers) throws JSONException {
        Iterator<String> linkedLayersIterator = linkedLayers.keys();
        while (linkedLayersIterator.hasNext()) {
            String layerId = linkedLayersIterator.next();
            addListViewToContainer((JSONObject) linkedLayers.get(layerId));
        }
    }


    /**
     * When called through LayersObjectsFragment_ this runs on a background thread, which keeps the
     * synchronous getLayer call off the UI thread. It reads layerId and the selected feature's
     * fid, loads the full layer description, and asks for the feature's EIS files only if
     * layer.layer.info.eisInfo.hasEis is true.
     */
    public void loadIconsAndShow(JSONObject object) {
        try {
            slider.setVisibility(View.GONE);
            // One-element array, so the Retrofit callback can increment a counter captured from
            // the enclosing method.
            final int countOfImages[] = {0};
            Long layerId = object.getLong("layerId");
            JSONArray jArray = object.getJSONArray("features");
            // mObjectIndex must be inside the features array; otherwise get throws JSONException,
            // which the catch below only logs.
            JSONObject feature = (JSONObject) jArray.get(mObjectIndex);
            Long featureId = feature.getLong("fid");
            String layer = Utils.convertStreamToString(Api.getService().getLayer(TokenManager.getToken().getValue(), layerId).getBody().in());

            // A missing key anywhere in this chain throws JSONException, so no EIS request is made
            // and the slider stays hidden.
            if (new JSONObject(layer).getJSONObject("layer").getJSONObject("layer").getJSONObject("info").getJSONObject("eisInfo").getBoolean("hasEis")) {
                Api.getService().getLayerEis(layerId, featureId, TokenManager.getToken().getValue(), new Callback<EIS>() {
                    @Override
                    public void success(EIS eis, Response response) {
                        List<File> files = eis.getFiles();

                        for (File file : files) {
                            // Files with any other type id are skipped and not counted.
                            if (file.getType().getId() == IMAGE_TYPE) {
                                countOfImages[0]++;
                                DefaultSliderView sliderView = new DefaultSliderView(getActivity());
                                // The image URL is the current profile's server, then /geoportal,
                                // then the file's URL, with the token added as a query parameter.
                                sliderView
                                        .image(ProfilePrefs.getCurrentProfile().getServer() + "/geoportal" + file.getUrl() + "?token=" + TokenManager.getToken().getValue())
                                        .setScaleType(BaseSliderView.ScaleType.CenterCrop);
                                // The slider's own fallback is Picasso.with, which this Picasso lacks.
                                sliderView.setPicasso(Picasso.get());
                                // In LayersObjectsFragment_ this is posted to the UI thread.
                                addImageToSlider(sliderView);
                            }

                        }
                        // Runs after the loop even when no image was found, so an EIS without
                        // image files keeps the slider hidden.
                        setSliderSettings(countOfImages[0]);
                    }

                    // A failed EIS request changes nothing, so the slider stays hidden.
                    @Override
                    public void failure(RetrofitError retrofitError) {
                    }
                });
            }
        } catch (JSONException | NoHttpResponseException | AccessDeniedException | NoConnectionException | ResourcesNotFoundedException | IOException e) {
            // Only these exception types are caught. Any other exception leaves the method and, in
            // LayersObjectsFragment_, goes to the default uncaught-exception handler.
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Example: 0 photos hides the slider; 1 shows it with no page indicator and no auto-cycling; 2
     * or more show the indicator and cycle the pages automatically.
     */
    public void setSliderSettings(int countOfPhotos) {
        if (countOfPhotos == 0) {
            slider.setVisibility(View.GONE);
        } else {
            slider.setVisibility(View.VISIBLE);
            if (countOfPhotos == 1) {
                slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
                slider.stopAutoCycle();
            } else {
                slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Visible);
                slider.startAutoCycle();
            }
        }
    }

    /**
     * The subclass overrides this so it runs on the UI thread, because it is called from the EIS
     * callback.
     */
    public void addImageToSlider(DefaultSliderView sliderView) {
        slider.addSlider(sliderView);
    }

    /**
     * Adds one row for each field name from getNameFields that the selected feature contains, in
     * the map's key order, pairing the display name with the feature's value. Backgrounds
     * alternate: the first row added has none, the second is gray, and so on. Keys the feature
     * lacks are skipped and do not flip the shading.
     */
    private void createTableInfo(JSONObject object) throws JSONException {


        Map<String, String> layerNameFields = mLOManager.getNameFields(object);
        JSONArray jArray = object.getJSONArray("features");
        boolean isBackground = false;
        for (String key : layerNameFields.keySet()) {

            JSONObject feature = (JSONObject) jArray.get(mObjectIndex);
            if (feature.has(key)) {
                addrow(layerNameFields.get(key), feature.getString(key), isBackground);
                isBackground = !isBackground;
            }
        }
    }

    /**
     * Adds a two-column row to layerInfoTable, with the name right-aligned and the value
     * left-aligned behind a 20 dp left margin. The value is parsed as HTML before Linkify runs, so
     * markup is rendered and plain web URLs, email addresses and phone numbers become clickable.
     */
    private void addrow(String name, String value, Boolean isBackground) {
        final TableRow row = new TableRow(getActivity());
        if (isBackground) {
            row.setBackgroundColor(getResources().getColor(R.color.gray));
        }
        final TableRow.LayoutParams params = new TableRow.LayoutParams();
        final TextView fieldTextView = new TextView(getActivity());

        fieldTextView.setText(name);
        fieldTextView.setTextSize(14);
        fieldTextView.setPadding(Utils.dpToPixels(5, getActivity()), 0, 0, 0);
        fieldTextView.setSingleLine(false);
        fieldTextView.setTextColor(Color.parseColor("#6c6c6c"));
        fieldTextView.setGravity(Gravity.RIGHT);
        row.addView(fieldTextView);


        // The table's width is only known after layout, so the name column is capped at half of it
        // later.
        setMaxWidth(fieldTextView);

        TextView valueTextView = new TextView(getActivity());
        valueTextView.setText(Html.fromHtml(value));
        valueTextView.setTextSize(14);
        valueTextView.setSingleLine(false);
        valueTextView.setTextColor(Color.parseColor("#222222"));
        valueTextView.setGravity(Gravity.LEFT);
        Linkify.addLinks(valueTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        params.setMargins(Utils.dpToPixels(20, getActivity()), 0, 0, 0);
        valueTextView.setLayoutParams(params);
        row.addView(valueTextView);

        layerInfoTable.addView(row);
    }

    /**
     * Registers a one-shot layout listener for each name cell. On the first layout pass it sets
     * the cell's maximum width to half the table's width and then removes itself; for example, a
     * 1080 px table caps each name at 540 px. The else branch uses the older removal method
     * because removeOnGlobalLayoutListener exists only from API 16.
     */
    private void setMaxWidth(final TextView fieldTextView) {
        layerInfoTable.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                fieldTextView.setMaxWidth(layerInfoTable.getWidth() / 2);
                ViewTreeObserver obs = layerInfoTable.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });
    }


    /**
     * Every linked layer gets a header, a divider and a list, except the main layer when it holds
     * just one object, since that object is already shown. Example: a main layer with titles [A,
     * B] and mObjectIndex 0 still gets a list, which contains only B.
     */
    private void addListViewToContainer(JSONObject linkedLayer) throws JSONException {
        List<String> objectsNames = mLOManager.getObjectsTitles(linkedLayer);
        Long layerId = linkedLayer.getLong("layerId");

        if ((!layerId.equals(mMainLayerId)) || (objectsNames.size() > 1)) {
            addLayerName(linkedLayer);
            addSeparate();
            addObjectsListView(layerId, objectsNames);
        }
    }

    /**
     * The list's tag holds the layer id and each item's tag holds its index, so a click can
     * rebuild the (layerId, index) pair. In the main layer mObjectIndex is skipped, so row
     * positions and tags can differ: with titles [A, B, C] and index 1, the rows are A tagged 0
     * and C tagged 2.
     */
    private void addObjectsListView(Long layerId, List<String> objectsNames) throws JSONException {
        LinearLayout pseudoListView = createPseudoListView();
        pseudoListView.setTag(layerId);

        for (int i = 0; i < objectsNames.size(); ++i) {
            if ((!layerId.equals(mMainLayerId)) || (i != mObjectIndex)) {
                addItemToList(i, objectsNames.get(i), pseudoListView);
            }
        }

        layersList.addView(pseudoListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Inflates with the parent for layout params but without attaching, then adds the item once at
     * the end of the list.
     */
    private void addItemToList(int position, String name, final LinearLayout pseudoListView) {
        LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View objectItem = inflater.inflate(R.layout.list_item_layer_objects, pseudoListView, false);

        objectItem.setTag(position);

        TextView objectName = objectItem.findViewById(R.id.layerObjectName);
        objectName.setText(name);

        objectItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Posted so the scroll to the top runs on the UI thread after the click handler
                // returns.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, 0);
                    }
                });

                // Both values come from the tags set when the list was built.
                addLayersObjectsFragment((Long) pseudoListView.getTag(), (Integer) view.getTag());

            }
        });
        pseudoListView.addView(objectItem);
    }

    /**
     * Replaces the contents of R.id.container with a fragment for the chosen object. The
     * transaction is not added to the back stack.
     */
    private void addLayersObjectsFragment(Long layerId, int objectIndex) {
        LayersObjectsFragment fragment = LayersObjectsFragment.newInstance(layerId, objectIndex);
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment, makeTag())
                .commit();
    }

    /**
     * A vertical LinearLayout that stands in for a list view: the items are plain child views,
     * with the divider drawable drawn only between them.
     */
    private LinearLayout createPseudoListView() {
        LinearLayout pseudoListView = new LinearLayout(getActivity());
        pseudoListView.setOrientation(LinearLayout.VERTICAL);
        pseudoListView.setDividerDrawable(getResources().getDrawable(R.drawable.divider_with_paddings));
        pseudoListView.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        return pseudoListView;
    }

    /**
     * The header shows the layer's name in bold capitals; the padding values here are raw pixels,
     * not dp.
     */
    private void addLayerName(JSONObject linkedLayer) throws JSONException {
        Layer layer = mLOManager.getLayerUsingJSONObject(linkedLayer);
        TextView layerName = new TextView(getActivity());
        layerName.setText(layer.getName().toUpperCase());
        layerName.setTextColor(Color.parseColor("#999999"));
        layerName.setPadding(7, 27, 0, 0);
        layerName.setTextSize(14);
        layerName.setTypeface(null, Typeface.BOLD);
        layersList.addView(layerName);
    }

    private void addSeparate() {
        RelativeLayout divider = new RelativeLayout(getActivity());
        divider.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
        divider.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2));
        divider.setBackgroundColor(Color.parseColor("#c4c4c4"));
        layersList.addView(divider);
    }
}
