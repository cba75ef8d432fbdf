/*
 * Keeps car markers on the osmdroid map in step with the car store and with live websocket
 * updates. render clears the old markers and starts a CarsTask, which installs a fresh
 * CustomDBSCAN cluster and creates markers through createMarker. applyCarsUpdates turns each
 * incoming JSON car into a detached Car, and updateCarData either moves the store Car behind an
 * existing marker or adds a marker when the car passes the organization, tag and group filters.
 * mHashMarkers, keyed by glonassId, is written from the background task, from icon tasks and from
 * the update path. Follow mode keeps one car's marker and draws its track; init must run before
 * any other call.
 */
package com.draralor.automap.cars;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.draralor.automap.R;
import com.draralor.automap.enums.CarIconState;
import com.draralor.automap.enums.CarIconType;
import com.draralor.automap.enums.State;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.MapFragment;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.osmdroid.CarInfoWindow;
import com.draralor.automap.osmdroid.CustomDBSCAN;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;
import com.draralor.automap.osmdroid.MarkerWithLabel;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.Groups;
import com.draralor.automap.stores.Organizations;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.CarsActiveChecker;
import com.draralor.automap.utils.IconUtils;
import com.draralor.automap.utils.Prefs;
import com.draralor.automap.utils.service.OrgCars;
import com.draralor.automap.webSocket.WebSocket;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.util.GeoPoint;

public class CarsRenderer {
    private static final String LOG_TAG = CarsRenderer.class.getSimpleName();

    private MapFragment mMapFragment;
    /**
     * Keyed by the store Car's id, not by glonassId; each car moved by updateCarData is put here
     * and exposed live through getUpdatedCars.
     */
    private ConcurrentHashMap<Long, Car> mUpdatedCars = new ConcurrentHashMap<>();
    /**
     * Keyed by glonassId; whether a key is present decides if an update moves a marker or may
     * create one.
     */
    private ConcurrentHashMap<Long, MarkerWrapper> mHashMarkers = new ConcurrentHashMap<>();
    /**
     * Null until the first setClusters callback or enableFollowCarMode; each render and follow
     * switch replaces it, so the previous one must first leave the map through
     * cleanMapFromMarkers.
     */
    private CustomDBSCAN mClusterMarkers = null;
    private CarsTask mCarsTask;
    private Cars mCarStore;
    private boolean followCarMode = false;
    private Car followCar;
    private Polyline polyline;
    private MarkerWrapper startPathFollowedCarMarker;
    /**
     * When true, showFoundedCar redraws everything before centering on a car; showCarMarker resets
     * it.
     */
    private boolean orgIsDirty = false;
    /**
     * Stops more than one delayed recenter from being queued while one is pending.
     */
    private boolean alreadyCentering = false;

    public void init(MapFragment mapFragment){
        mMapFragment=mapFragment;
        mCarStore = (Cars) StoreManager.getInstance().getStore(Stores.CARS);
    }
    public void applyCarsUpdates(JSONObject message) throws JSONException {
        // Each element of the data array is one car's position update.
        JSONArray data = message.getJSONArray(WebSocket.WS_DATA);
        Car car;
        for(int i = 0; i < data.length(); i++){
            // The parsed Car has only glonassId, direction, speed, time and coordinates, so it
            // cannot be drawn by itself.
            car = jsonToCar(data.getJSONObject(i));
            updateCarData(car);
            if(isFollowCarMode()){
                // followCar stays the store's Car (with its id), which updateCarData has just
                // moved in place through its marker.
                if(car.getGlonassId().equals(this.followCar.getGlonassId())) {
                    updatePathFollowedCar(new GeoPoint(car.getLat(), car.getLon()));
                }
            }
        }
        // The cluster is recomputed because marker positions changed; postInvalidate can be called
        // off the UI thread.
        if(mClusterMarkers!=null)mClusterMarkers.invalidate();
        mMapFragment.mapView.postInvalidate();

    }

    /**
     * getLong, getInt and getDouble throw JSONException when a key is missing, which aborts the
     * whole batch in applyCarsUpdates; the key "data" holds the last update time.
     */
    private Car jsonToCar(JSONObject car) throws JSONException {
        Car result = new Car();
        result.setGlonassId(car.getLong("glonassId"));
        result.setDirection(car.getInt("direction"));
        result.setSpeed(car.getDouble("speed"));
        result.setLastUpdate(car.getLong("data"));
        result.setLat(car.getDouble("lat"));
        result.setLon(car.getDouble("lon"));
        return result;
    }

    /**
     * Only the overlay is removed; mClusterMarkers keeps its reference until a new cluster is set.
     */
    public void cleanMapFromMarkers() {
        if (mClusterMarkers != null) {
            mMapFragment.getMapHelper().removeOverlay(mClusterMarkers);
        }
    }

    /**
     * Appends one point to the track by reading the points, adding and setting them back; the
     * polyline must already exist, as createPolylineFollowedCar or setPolyline makes it.
     */
    public void updatePathFollowedCar(GeoPoint position) {
        List<GeoPoint> myPoints = getPolyline().getPoints();
        myPoints.add(position);
        getPolyline().setPoints(myPoints);
        mMapFragment.mapView.postInvalidate();
    }

    /**
     * A known car has its fields copied onto the store Car held by its marker, so the info window
     * and cluster see the new values on the same object. An unknown car gets a marker only outside
     * follow mode, so while following, updates for other cars are dropped.
     */
    public void updateCarData(Car car) {
        MarkerWrapper carMarker = mHashMarkers.get(car.getGlonassId());
        if (carMarker != null) {
            Car oldCar = (Car) carMarker.getRelatedObject();
            oldCar.setDirection(car.getDirection());
            oldCar.setSpeed(car.getSpeed());
            oldCar.setLastUpdate(car.getLastUpdate());
            oldCar.setLat(car.getLat());
            oldCar.setLon(car.getLon());
            mUpdatedCars.put(oldCar.getId(), oldCar);
            updateMarkerPosition(carMarker, oldCar);
        } else if (!followCarMode) {
            Cars carStore = (Cars) StoreManager.getInstance().getStore(Stores.CARS);
            // The store must hold a car for every incoming glonassId, and its organization must be
            // in the organization store.
            Car newCar = carStore.getCarByGlonassId(car.getGlonassId());
            Long orgId = newCar.getOrganizationId();
            List<Long> tagIds = newCar.getTagsIds();
            List<Long> carsTagIds = getCarsTagIds();
            // True means hidden by tags: it starts true whenever a tag filter exists and turns
            // false once any car tag is in it. Filter [3, 7] with car tags [1, 7] finds 7 and
            // shows the car; car tags null stay hidden; a null filter hides nothing.
            boolean filteredByTags = carsTagIds != null;
            if (filteredByTags && tagIds != null) {
                for (Long tagId : tagIds) {
                    if (carsTagIds.indexOf(tagId) != -1) {
                        filteredByTags = false;
                    }

                }
            }
            Organizations orgStore = (Organizations) StoreManager.getInstance().getStore(Stores.ORGANIZATIONS);
            Organization organization = orgStore.getById(orgId);
            // All three must hold: organization not NOT_SELECTED, not hidden by tags, and the
            // car's group among the selected groups.
            if (organization.getSelected() != State.NOT_SELECTED && !filteredByTags
                    && ((Groups) StoreManager.getInstance().getStore(Stores.GROUPS)).getSelectedGroupsId().contains(newCar.getGroupId())) {
                createMarker(newCar);
            }
        }
    }

    /**
     * Null means no tag filter is applied.
     */
    public List<Long> getCarsTagIds() {
        return mMapFragment.getCallbacks().getCarsTagIds();
    }

    /**
     * Clears the old markers first, then builds new ones on a background task. The subscription
     * for live updates is made after the markers exist, except on the first map opening, which
     * only resets that flag. Redraws asked at once run one after the other, under this lock.
     */
    public synchronized void render() {
        // clear cancels the previous CarsTask and removes its markers before the new task starts.
        clear();
        mCarsTask = new CarsTask(this);
        mCarsTask.execute(new ICarTask() {
            @Override
            public void updateCarCounts(Integer... integers) {
                // The three values are active, inactive and total tagged counts of the selected
                // groups, in that order.
                mMapFragment.setNumberOfCars(integers[0], integers[1], integers[2]);
            }

            @Override
            public void onPost() {
                // Adds the cluster that setClusters installed during this task.
                mMapFragment.getMapHelper().addOverlay(getClusterMarkers());
                mMapFragment.dismissProgressDialog();
                if (!mMapFragment.isFirstOpenMap()) {
                    Cars carsStore = (Cars) StoreManager.getInstance().getStore(Stores.CARS);
                    Set<Long> glonassIds = carsStore.getGlonassIds();
                    mMapFragment.getWSController().subscribeCarsToWs(glonassIds);
                } else {
                    mMapFragment.setFirstOpenMap(false);
                }
            }

            @Override
            public void setClusters() {
                // Runs on the background thread before any createMarker call, so markers have a
                // cluster to join.
                setClusterMarkers(new CustomDBSCAN(mMapFragment));
            }
        });
        updatedOrgs();
    }

    /**
     * Times are in seconds, so the stored time must be in seconds too. With now = 200000,
     * yesterday is 113600: a stored 100000 runs countUp, a stored 150000 or 0 does not.
     */
    private void updatedOrgs() {
        long now = System.currentTimeMillis() / 1000;
        long yesterday = now - 60 * 60 * 24;
        long orgsLastUpdate = Prefs.getOrgsLastUpdateTime();
        if (orgsLastUpdate <= yesterday && orgsLastUpdate != 0L) {
            new OrgCars().countUp();
        }
    }

    public boolean isFollowCarMode() {
        return this.followCarMode;
    }

    public void setFollowCarMode(boolean isFollow) {
        this.followCarMode = isFollow;
    }

    public Car getFollowCar() {
        return this.followCar;
    }

    public void setFollowCar(Car car) {
        this.followCar = car;
    }

    /**
     * Styles the track with a fixed colour and width and adds it and the start marker straight to
     * the map's overlay list.
     */
    private void createPolylineFollowedCar(GeoPoint center) {
        polyline = new Polyline(mMapFragment.getActivity());
        getPolyline().setColor(Color.parseColor("#0079aa"));
        getPolyline().setWidth(5.0f);
        createStartPathMarker(center);
        mMapFragment.mapView.getOverlays().add(getPolyline());
        mMapFragment.mapView.getOverlays().add(getStartPathFollowedCarMarker());
    }

    /**
     * Only replaces the field; callers remove the previous start marker from the overlays before
     * calling this.
     */
    public void createStartPathMarker(GeoPoint center) {
        Drawable iconTrackStart = mMapFragment.getResources().getDrawable(R.drawable.track_start);
        startPathFollowedCarMarker = new MarkerWrapper(mMapFragment.mapView);
        getStartPathFollowedCarMarker().setPosition(center);
        getStartPathFollowedCarMarker().setInfoWindow(null);
        getStartPathFollowedCarMarker().setIcon(iconTrackStart);
    }

    /**
     * The marker is looked up by the store car's glonassId and is null when the car is not drawn,
     * in which case showMarker only logs. orgIsDirty is cleared at once, before the posted
     * runnable runs.
     */
    public void showCarMarker(Long carId) {
        Car car = mCarStore.getById(carId);
        final MarkerWrapper marker = mHashMarkers.get(car.getGlonassId());

        // Posted so the info window work runs on the UI thread after pending map work.
        mMapFragment.mapView.post(new Runnable() {
            @Override
            public void run() {
                mMapFragment.getMapHelper().closeInfoWindow();
                showMarker(marker);
            }
        });
        setOrgIsDirty(false);
    }

    /**
     * Zooms to level 14, centers on the marker and opens its info window.
     */
    public void showMarker(MarkerWrapper marker) {
        if (marker != null) {
            mMapFragment.mapView.getController().setZoom(14);
            mMapFragment.mapView.getController().setCenter(marker.getPosition());
            marker.showInfoWindow();
        } else {
            Log.e(LOG_TAG, "showMarker: the marker is null");
        }
    }

    /**
     * Follow mode is turned on before the markers are cleared, so updates for the cleared cars are
     * ignored instead of recreated.
     */
    public void enableFollowCarMode(Long id) {
        mMapFragment.btnLocation.setVisibility(View.INVISIBLE);
        mMapFragment.mapView.getOverlays().remove(getPolyline());
        mMapFragment.mapView.getOverlays().remove(getStartPathFollowedCarMarker());
        mMapFragment.mapView.invalidate();

        Car car = mCarStore.getById(id);
        setFollowCar(car);
        setFollowCarMode(true);
        mHashMarkers.clear();
        cleanMapFromMarkers();
        GeoPoint center = new GeoPoint(car.getLat(), car.getLon());

        mMapFragment.mapView.getController().setZoom(14);
        mMapFragment.mapView.getController().setCenter(center);

        // The first track point is the car's current position, the same place as the start marker.
        createPolylineFollowedCar(center);
        updatePathFollowedCar(center);

        // A new cluster holding only the followed car's marker.
        mClusterMarkers = new CustomDBSCAN(mMapFragment);

        createMarker(car);

        mMapFragment.getMapHelper().addOverlay(mClusterMarkers);

        MarkerWrapper marker = mHashMarkers.get(car.getGlonassId());
        // The followed car's marker opens no info window.
        marker.setInfoWindow(null);

        mMapFragment.showTitle();
    }

    /**
     * Called both from CarsTask's background thread and from the UI thread; getClusterMarkers must
     * be non-null. A second call for the same glonassId replaces the map entry while the earlier
     * marker stays in its cluster.
     */
    public void createMarker(Car car) {
        GeoPoint position = new GeoPoint(car.getLat(), car.getLon());
        Drawable icon;
        final MarkerWithLabel marker = new MarkerWithLabel(mMapFragment.mapView, car);
        marker.setPosition(position);
        marker.setInfoWindow(mMapFragment.getMapHelper().getInfoWindow());
        marker.setRelatedObject(car);
        icon = IconUtils.INSTANCE.loadIcon(car, car.getActiveState(), mMapFragment.mapView.getContext());
        marker.setIcon(icon);
        // Only 2D icons are rotated to the car's heading.
        if (car.getIconType() == CarIconType.DIM_2.getValue()) {
            marker.setRotation(car.getDirection());
        }
        getClusterMarkers().add(marker);
        getHashMarkers().put(car.getGlonassId(), marker);
    }

    /**
     * Follow mode is turned off before redrawCars, so later updates may create markers again; the
     * full render rebuilds every car's marker.
     */
    public void disableFollowCarMode() {
        mMapFragment.btnLocation.setVisibility(View.VISIBLE);
        setFollowCarMode(false);
        mMapFragment.mapView.getOverlays().remove(getPolyline());
        mMapFragment.mapView.getOverlays().remove(getStartPathFollowedCarMarker());
        mMapFragment.getCallbacks().getNavigationHelper().disableFollowCarMode();
        mMapFragment.mapView.postInvalidate();
        mMapFragment.showTitle();
        mHashMarkers.clear();
        cleanMapFromMarkers();
        redrawCars();
    }

    /**
     * Перерисовать машинки
     */
    private void redrawCars() {
        render();
    }

    /**
     * When this car's info window is open, only the window is moved and the icon is left as it is;
     * otherwise the icon is refreshed. Follow mode then recenters if needed.
     */
    private void updateMarkerPosition(MarkerWrapper marker, final Car car) {
        marker.setPosition(new GeoPoint(car.getLat(), car.getLon()));


        if (!updateMarkerInfoWindowPosition(car))
            changeMarkerIcon(car, marker);
        centerMapInFollowMode();
    }

    /**
     * Rotation is set at once on the calling thread; the icon's active state is recomputed by
     * CarsActiveChecker in the background, and setIcon runs on the UI thread in onPostExecute.
     */
    private void changeMarkerIcon(final Car car, final MarkerWrapper marker) {
        if (car.getIconType().equals(CarIconType.DIM_2.getValue())) {
            marker.setRotation(car.getDirection());
        }
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                CarIconState iconState = CarsActiveChecker.isCarActive(car) ? CarIconState.ACTIVE : CarIconState.INACTIVE;
                Drawable icon = IconUtils.INSTANCE.loadIcon(car, iconState.getValue(), mMapFragment.getActivity());
                mHashMarkers.put(car.getGlonassId(), marker);
                return icon;
            }

            @Override
            protected void onPostExecute(Drawable icon) {
                marker.setIcon(icon);
            }
        }.execute();

    }

    /**
     * Returns whether the shared info window holds this car; when it does, its position update is
     * posted to the UI thread.
     */
    private boolean updateMarkerInfoWindowPosition(Car car) {
        boolean markerInfoWindowIsOpen = carInfoWindowOpened(car);
        if (markerInfoWindowIsOpen) {
            mMapFragment.mapView.post(new Runnable() {
                @Override
                public void run() {
                    mMapFragment.getMapHelper().getInfoWindow().updatePosition();

                }
            });
        }
        return markerInfoWindowIsOpen;
    }

    /**
     * False when there is no info window or it holds no car; otherwise compares glonassIds.
     */
    private boolean carInfoWindowOpened(Car car) {
        CarInfoWindow infoWindow = mMapFragment.getMapHelper().getInfoWindow();
        return infoWindow != null && infoWindow.getCar() != null &&
                infoWindow.getCar().getGlonassId().equals(car.getGlonassId());
    }

    /**
     * РАБОТА В РЕЖИМЕ ПРОЕЗД
     */
    public void centerMapInFollowMode() {
        if (isFollowCarMode() && mHashMarkers != null && !alreadyCentering) {
            Marker carMarker = mHashMarkers.get(followCar.getGlonassId());
            if (carMarker != null) {
                final GeoPoint center = carMarker.getPosition();
                // The map moves only once the followed marker has left the visible bounding box.
                if (!mMapFragment.mapView.getBoundingBox().contains(center)) {
                    // Set before posting and cleared in the runnable, so updates within the 100 ms
                    // delay queue no more animations.
                    alreadyCentering = true;
                    mMapFragment.mapView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mMapFragment.mapView.getController().animateTo(center);
                            alreadyCentering = false;
                        }
                    }, 100);
                }
            }
        }
    }

    /**
     * Getters and setters
     */

    public ConcurrentHashMap<Long, MarkerWrapper> getHashMarkers() {
        return mHashMarkers;
    }

    public CustomDBSCAN getClusterMarkers() {
        return mClusterMarkers;
    }

    public void setClusterMarkers(CustomDBSCAN clusterMarkers){
        mClusterMarkers=clusterMarkers;
    }

    public ConcurrentHashMap<Long, Car> getUpdatedCars() {
        return mUpdatedCars;
    }

    public void setOrgIsDirty(boolean isDirty) {
        orgIsDirty = isDirty;
    }

    public boolean getOrgIsDirty() {
        return orgIsDirty;
    }

    /**
     * cancel(false) does not interrupt doInBackground; AsyncTask then calls onCancelled instead of
     * onPostExecute.
     */
    public void stopRendering() {
        if (mCarsTask != null && !mCarsTask.isCancelled()) {
            mCarsTask.cancel(false);
        }
    }

    /**
     * Shares its lock with render and with CarsTask.onPostExecute.
     */
    public synchronized void clear() {
        stopRendering();
        mHashMarkers.clear();
        cleanMapFromMarkers();
    }

    /**
     * With a dirty organization state, redrawCarsAndLayers runs on a background thread and
     * showCarMarker runs on the UI thread after it returns; otherwise the car is shown at once.
     */
    public void showFoundedCar(final Long carId) {
        if (getOrgIsDirty()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    mMapFragment.redrawCarsAndLayers();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    showCarMarker(carId);
                }
            }.execute();

        } else {
            showCarMarker(carId);
        }
    }

    /**
     * Swaps in a given track with the same colour and width, removing the old track and start
     * marker first, then removes and re-adds the cluster overlay after the new track is added.
     */
    public void setPolyline(Polyline polyline, GeoPoint center) {
        mMapFragment.getMapHelper().removeOverlay(startPathFollowedCarMarker);
        mMapFragment.getMapHelper().removeOverlay(this.polyline);
        this.polyline = polyline;
        this.polyline.setColor(Color.parseColor("#0079aa"));
        this.polyline.setWidth(5.0f);
        createStartPathMarker(center);
        mMapFragment.mapView.getOverlays().add(this.polyline);
        mMapFragment.mapView.getOverlays().add(startPathFollowedCarMarker);
        mMapFragment.getMapHelper().removeOverlay(mClusterMarkers);
        mMapFragment.getMapHelper().addOverlay(mClusterMarkers);
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public MarkerWrapper getStartPathFollowedCarMarker(){
        return startPathFollowedCarMarker;
    }

}
