/*
 * Shows the layers selected in the GROUPS_LAYERS store as one WMS tile overlay and looks up
 * objects where it is tapped. Nothing is drawn until setNeedToRedraw(true). The next drawLayers
 * then removes the old overlay, deletes the tile cache and builds one GetMap URL from all selected
 * layers. It then puts a new provider and MyTilesOverlay at the bottom of the map's overlays. A
 * confirmed tap sends the drawn layers' ids and the tap to the API on an AsyncTask and opens the
 * overlay's info window with the returned "data" object.
 */
package com.draralor.automap.osmdroid.Layers;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.Toast;

import com.draralor.automap.R;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.MapFragment;
import com.draralor.automap.models.layers.Layer;
import com.draralor.automap.models.layers.LayerObjectsRequest;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.osmdroid.InfoWindowListener;
import com.draralor.automap.osmdroid.TilesOverlayListener;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.stores.GroupsLayers;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.views.MapView;

public class LayerController {

    private static final String LOG_TAG = "LayerController";

    private MapFragment mMapFragment;
    private MapView mMapView;

    /**
     * Set by cancel() and cleared at the end of every tap, so one cancel suppresses exactly one
     * tap request.
     */
    private boolean mCanceled = false;
    /**
     * Starts false, so drawLayers shows nothing until a caller requests a redraw; an empty
     * selection still clears the map.
     */
    private boolean mNeedToRedraw = false;

    // Tiles Overlays
    private WMSMapTileProviderBasic mTileProvider;
    /**
     * Both the source and the overlay are replaced on each rebuild; older instances are only
     * removed and detached, never reused.
     */
    private WMSTileSource mTileSource;
    private MyTilesOverlay mTilesOverlayWms;

    /**
     * Names the tile source and the cache subdirectory that clearWMSCacheHard deletes, so both
     * always point at the same folder.
     */
    private static String sSourceName = "WmsLayers";

    /**
     * Holds the last tap lookup so cancel() can stop it.
     */
    private AsyncTask<Void, JSONObject, JSONObject> mOpenLayerInfoWindowTask;

    /**
     * Null until the first redraw, but the overlay whose taps read it is only created after it is
     * set.
     */
    private List<Layer> mCurrentLayers;

    /**
     * The fragment's map helper must already hold its MapView, because the view is captured once
     * here.
     */
    public LayerController(MapFragment mapFragment) {
        this.mMapFragment = mapFragment;
        mMapView = mapFragment.getMapHelper().getMapView();

        // A map whose view is rebuilt (a tablet's rotation) keeps the layers it shows.
        if (!mapFragment.getLayersEnabled())
            setLayersUnselected();
    }

    /**
     * Перерисовывает выбранные слои на карте
     */
    public void drawLayers() {
        // The selection is read again on every call but kept only when drawn, so the tap handler
        // always queries the layers that were drawn last.
        List<Layer> selectedLayers = ((GroupsLayers)StoreManager.getInstance().getStore(Stores.GROUPS_LAYERS)).getSelectedLayers();

        // An empty selection removes the overlay and deletes the tile cache even when no redraw
        // was requested.
        if (selectedLayers.isEmpty() || isNeedToRedraw()){
            clearLayers();
        }

        if(isNeedToRedraw()) {
            mCurrentLayers = selectedLayers;
            clearLayers();
            if(!mCurrentLayers.isEmpty()) {
                // For layers A (style s1) and B (style s2) this yields
                // "...&layers=A,B&styles=s1,s2&..." with both layers in one tile image.
                String tilesUrlServer = createTilesUrlServer(mCurrentLayers);
                // Накладываем слои
                addTiledMaplayer(tilesUrlServer);
            }
            // Further calls do nothing until a redraw is requested again.
            setNeedToRedraw(false);
        }
    }

    private void addTiledMaplayer(String tilesUrlServer) {
        mTileProvider = createTileProvider(tilesUrlServer);

        // Создаем слои
        createMyTilesOverlay(mTileProvider);
        // At index 0 the tiles draw beneath every other overlay, and osmdroid offers taps to
        // overlays from the top down, so markers above get taps first.
        mMapView.getOverlays().add(0, mTilesOverlayWms);
        mMapView.postInvalidate();
    }

    /**
     * Функция создания тайл оверлея с подменой класс на свой (для установки listener'a)
     */
    private void createMyTilesOverlay(WMSMapTileProviderBasic tileProvider) {
        // Opening this overlay's bubble closes the map helper's info window, so the two never show
        // together.
        mTilesOverlayWms = new MyTilesOverlay(tileProvider, mMapView.getContext(), mMapView, new InfoWindowListener() {
            @Override
            public void onOpen() {
                mMapFragment.getMapHelper().closeInfoWindow();
            }
        });
        // A transparent loading background leaves the base map visible while tiles are still
        // missing.
        mTilesOverlayWms.setLoadingBackgroundColor(Color.TRANSPARENT);

        mTilesOverlayWms.setOnTapListener(new TilesOverlayListener() {
            @Override
            public void onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
                if (!mCanceled) {
                    List<Long> layerIds = new ArrayList<>();

                    for (Layer layer : mCurrentLayers) {
                        layerIds.add(layer.getId());
                    }

                    final LayerObjectsRequest objectsRequest = new LayerObjectsRequest(layerIds, mapView, event);
                    mOpenLayerInfoWindowTask = new AsyncTask<Void, JSONObject, JSONObject>() {

                        @Override
                        protected void onPreExecute() {
                            mMapFragment.showProgressDialog();
                            // Any bubble from an earlier tap is closed before the new lookup
                            // starts.
                            mTilesOverlayWms.hideInfoWindow();
                        }

                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            JSONObject data = null;
                            try {
                                // The request carries the current token; the body is read to a
                                // string and only its "data" object is kept. Any failure leaves
                                // data null, which ends in the not-found toast.
                                String stringResponse = Utils.convertStreamToString(Api.getService()
                                        .getLayerObjects(objectsRequest, TokenManager.getToken().getValue()).getBody().in());
                                data = new JSONObject(stringResponse).getJSONObject("data");
                            } catch (Exception e) {
                                e.getLocalizedMessage();
                            }
                            return data;
                        }

                        @Override
                        protected void onPostExecute(JSONObject result) {
                            mMapFragment.dismissProgressDialog();
                            // Проверяем наличие данных
                            if (result == null || result.length() == 0) {
                                Toast.makeText(mapView.getContext(), R.string.layers_objects_not_found, Toast.LENGTH_SHORT).show();
                            } else {
                                // In follow-car mode the bubble opens without moving the map to
                                // the tapped point.
                                boolean animate = !mMapFragment.isFollowCarMode();
                                mTilesOverlayWms.showInfoWindow(event, result, animate);
                            }
                        }
                    };
                    mOpenLayerInfoWindowTask.execute();
                }
                mCanceled = false;
            }
        });
    }

    /**
     * Создает и возвращает WMSMapTileProviderBasic
     */
    private WMSMapTileProviderBasic createTileProvider(String tilesUrlServer) {
        mTileProvider = new WMSMapTileProviderBasic(mMapView.getContext());
        mTileProvider.setTileLoadListener(new TileLoaderListener() {
            @Override
            public void onTileLoad() {
                // Each loaded tile triggers a redraw, so tiles appear as they arrive.
                mMapView.postInvalidate();
            }
        });

        // The 512 passed here is the same value the GetMap URL uses for height and width.
        mTileSource = new WMSTileSource(
                sSourceName,
                1,
                20,
                512,
                ".png",
                tilesUrlServer
        );

        mTileProvider.setTileSource(mTileSource);
        return mTileProvider;
    }

    /**
     * Генерация тайлового URL сервера для добавления слоя на карту
     */
    private String createTilesUrlServer(List<Layer> layerInfoList) {

        // Builds a WMS 1.1.1 GetMap request for transparent PNG images in EPSG:900913, the
        // spherical web Mercator system used by tiled web maps.
        StringBuilder request = new StringBuilder();

        String baseUrl = ProfilePrefs.getCurrentProfile().getServer();
        request.append(baseUrl);
        request.append("/geoportal/service/wms?");
        request.append("service=WMS");
        request.append("&request=GetMap");
        request.append("&version=1.1.1");
        request.append("&layers=");

        // Добавляем слои
        boolean isFirst = true;
        // WMS pairs styles with layers by position, so both loops walk the same list in the same
        // order.
        for (Layer info : layerInfoList) {
            if (!isFirst) {
                request.append(",");
            }
            isFirst = false;
            request.append(info.getInfo().getTypeName());
        }

        // Добавляем стили
        request.append("&styles=");
        isFirst = true;
        for (Layer info : layerInfoList) {
            if (!isFirst) {
                request.append(",");
            }
            isFirst = false;
            request.append(info.getInfo().getStyle());
        }

        request.append("&format=image/png");
        request.append("&transparent=true");
        request.append("&height=512");
        request.append("&width=512");
        request.append("&srs=EPSG:900913");
        // The token is read once here, so tiles keep using it until the overlay is rebuilt.
        request.append("&token=").append(TokenManager.getToken().getValue());
        // The URL ends with an empty bbox value when it is handed to WMSTileSource.
        request.append("&bbox=");

        return request.toString();
    }

    /**
     * Удаляет кэш тайлов WMS на диске
     */
    public void clearWMSCacheHard() {
        String sdCardImageTileCache = OpenStreetMapTileProviderConstants.TILE_PATH_BASE.getPath();
        // Every layer set is cached under this one directory name, so tiles of a previous
        // selection are removed along with it.
        File destBaseDir = new File(sdCardImageTileCache.concat("/").concat(sSourceName));
        if (destBaseDir.exists()) {
            Utils.deleteDirectory(destBaseDir);
        }
    }

    /**
     * The cache is deleted on the calling thread; the overlay field is kept, and removing an
     * overlay that is already gone changes nothing.
     */
    public void clearLayers() {
        clearWMSCacheHard();
        if (mTilesOverlayWms != null) {
            mMapView.getOverlays().remove(mTilesOverlayWms);
            mMapView.postInvalidate();
        }
        detach();
    }

    public void cancel() {
        mCanceled = true;
        if (mOpenLayerInfoWindowTask != null) {
            // cancel(false) lets a running request finish but AsyncTask then skips onPostExecute,
            // so no bubble or toast follows.
            mOpenLayerInfoWindowTask.cancel(false);
            if (mTilesOverlayWms != null) {
                mTilesOverlayWms.hideInfoWindow();
            }
        }
    }

    public void detach() {
        if (mTileProvider != null) {
            // The load listener is cleared before detaching so late tiles no longer invalidate the
            // map.
            mTileProvider.setTileLoadListener(null);
            mTileProvider.detach();
        }
    }

    public boolean isNeedToRedraw() {
        return mNeedToRedraw;
    }

    public void setNeedToRedraw(boolean needToRedraw) {
        mNeedToRedraw = needToRedraw;
    }

    /**
     * Runs off the UI thread, so no layer is selected when the controller starts. It runs on the
     * pool, not behind the app's queued tasks, so it can't come after a layer the user has ticked.
     */
    private void setLayersUnselected() {
        // Устанавливаем все слои как невыбранные
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ((GroupsLayers) StoreManager.getInstance().getStore(Stores.GROUPS_LAYERS)).setAllLayersUnselected();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
