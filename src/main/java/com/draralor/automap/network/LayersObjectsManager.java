package com.draralor.automap.network;

import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.layers.Field;
import com.draralor.automap.models.layers.Layer;
import com.draralor.automap.stores.GroupsLayers;
import com.draralor.automap.stores.StoreManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide holder of one search result: a JSON object keyed by layer name, each value a layer
 * object with a "layerId" and a "features" array.
 */
public class LayersObjectsManager {

    private JSONObject mData;
    private JSONArray mLayersNames;

    private LayersObjectsManager() {

    }

    /**
     * Initialization-on-demand holder: the instance is created on first call, and class loading
     * makes that creation thread-safe.
     */
    public static LayersObjectsManager getInstance() {
        return Holder.instance;
    }

    /**
     * Must be called before any other method here; they all read mData and throw
     * NullPointerException while it is unset.
     */
    public void setData(JSONObject data) {
        mData = data;
        // Snapshot of the key order used by getFirstLayerInfo; names() returns null for an empty
        // object, so that method then throws.
        mLayersNames = mData.names();
    }

    public JSONObject getData() {
        return mData;
    }

    /**
     * Sums features over every layer, e.g. layers with 3 and 5 features give 8. Throws if any
     * layer lacks a "features" array.
     */
    public int getFoundedObjectsCount() throws JSONException {
        int count = 0;

        Iterator layers = mData.keys();

        while (layers.hasNext()) {
            String layerName = (String) layers.next();
            JSONObject layer = (JSONObject) mData.get(layerName);

            count += layer.getJSONArray("features").length();
        }

        return count;
    }

    /**
     * Gets the JSONObject of the first layer from searchByMap-task JSONObject
     *
     * @return JSONObject with layer information and features
     */
    public JSONObject getFirstLayerInfo() throws JSONException {
        // Order follows names(), which for org.json is not guaranteed to match insertion order.
        return (JSONObject) mData.get(mLayersNames.get(0).toString());
    }

    /**
     * Gets the JSONObject of specific layer from searchByMap-task JSONObject
     *
     * @return JSONObject with layer information and features
     */
    public JSONObject getLayerInfoByLayerId(Long layerId) throws JSONException {
        Iterator layers = mData.keys();

        JSONObject result = null;

        while (layers.hasNext()) {
            String layerName = (String) layers.next();
            JSONObject layer = (JSONObject) mData.get(layerName);

            // No break: when several layers share an id, the last one iterated wins. Returns null
            // when none matches; a layer without "layerId" throws.
            if (layerId.equals(layer.getLong("layerId"))) {
                result = layer;
            }
        }

        return result;
    }

    /**
     * Делает выборку из groups layers из Store layers info по id
     *
     * @param layer - JSONObject слоя
     * @return нужный объект Layer
     */
    public Layer getLayerUsingJSONObject(JSONObject layer) throws JSONException {
        Long layerId = layer.getLong("layerId");
        GroupsLayers store = (GroupsLayers) StoreManager.getInstance().getStore(Stores.GROUPS_LAYERS);
        // Relies on the GROUPS_LAYERS store already being loaded; the result can be null for an id
        // it does not know.
        return store.getLayerById(layerId);
    }

    public List<String> getLayerTitleNameFields(JSONObject layer) throws JSONException {
        Layer layerFull = getLayerUsingJSONObject(layer);
        List<String> fields = new ArrayList<>();

        // Only fields marked both title and view are used, in the layer's field order, which
        // decides word order in createTitle.
        for (Field field : layerFull.getFields()) {
            if (field.isTitle() && field.isView()) {
                fields.add(field.getName());
            }
        }

        return fields;
    }

    /**
     * Берет все поля слоя, кроме тех, из которых формируется имя, а также тех, у которых установлен признак isView == false
     *
     * @param layer - JSONObject слоя
     * @return - map<name, nameRu>
     */
    public Map<String, String> getNameFields(JSONObject layer) throws JSONException {
        Layer layerFull = getLayerUsingJSONObject(layer);
        Map<String, String> fields = new HashMap<>();

        for (Field field : layerFull.getFields()) {
            // Complement of getLayerTitleNameFields among visible fields; duplicate field names
            // collapse to the last one put.
            if (!field.isTitle() && field.isView()) {
                fields.put(field.getName(), field.getNameRu());
            }
        }

        return fields;
    }

    /**
     * Gets this object 'title' name: string containing all object's fields,
     * which have tag TITLE
     *
     * @param layer      - JSONObject data layer
     * @param objectPosition - object position in JSON data
     * @return Object's title
     */
    public String getObjectTitle(JSONObject layer, int objectPosition) throws JSONException {
        JSONArray jsonFeatures = layer.getJSONArray("features");
        // Throws JSONException if objectPosition is outside the features array.
        JSONObject object = (JSONObject) jsonFeatures.get(objectPosition);
        List<String> titleNameFields = getLayerTitleNameFields(layer);

        return createTitle(object, titleNameFields);
    }

    /**
     * Gets objects 'title' names: string containing all object's fields,
     * which have tag TITLE
     *
     * @param layer - JSONObject data layer
     * @return ArrayList of Object's titles
     */
    public ArrayList<String> getObjectsTitles(JSONObject layer) throws JSONException {
        JSONArray jsonFeatures = layer.getJSONArray("features");
        // Field list is resolved once, not per feature, since it depends only on the layer.
        List<String> titleNameFields = getLayerTitleNameFields(layer);

        ArrayList<String> objectTitles = new ArrayList<>();

        for (int i = 0; i < jsonFeatures.length(); i++) {
            JSONObject object = jsonFeatures.getJSONObject(i);
            String title = createTitle(object, titleNameFields);
            objectTitles.add(title);
        }

        return objectTitles;
    }

    /**
     * Creates title from names in titleNameFields
     *
     * @param object          - single feature of layer
     * @param titleNameFields - list of field names
     * @return - title string of the object
     */
    public String createTitle(JSONObject object, List<String> titleNameFields) throws JSONException {
        StringBuilder title = new StringBuilder();
        int titleItemsCount = 0;

        for (String titleNameField : titleNameFields) {
            // Missing fields are skipped without adding a separator, so separators only go between
            // values actually found.
            Boolean fieldExist = object.has(titleNameField);

            if (fieldExist) {
                String fieldValue = object.getString(titleNameField);
                titleItemsCount++;
                // The space is written before every value except the first, e.g. "A", "B" gives "A
                // B" with no trailing space.
                boolean isNotFirst = titleItemsCount > 1;

                if (isNotFirst) {
                    title.append(" ");
                }

                title.append(fieldValue);

            }
        }

        // Если поля не существует, или нет имени ни одного поля
        if (titleItemsCount == 0) {
            title.append("Нет названия");
        }

        return title.toString();
    }

    private static class Holder {
        private static final LayersObjectsManager instance = new LayersObjectsManager();
    }
}
