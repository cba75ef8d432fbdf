/*
 * Shows cars on an osmdroid map and keeps them current through a WebSocket feed, car timers and a
 * background refresh of the car, organization and group stores. It also swaps the toolbar between
 * a car-count view and a follow-one-car view. main() builds the helpers and draws the cars.
 * onStart refreshes data and, when the map is visible, opens the socket, starts the timers and
 * shows the title. onStop undoes this, records the stop time and saves the visible bounding box
 * into the profile. mMapHelper and the other helpers are assigned only in defaultSettings, reached
 * through main, so the lifecycle methods that use them rely on main having run first.
 */
package com.draralor.automap.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.R;
import com.draralor.automap.activities.BaseActivity;
import com.draralor.automap.cars.CarsRenderer;
import com.draralor.automap.cars.CarsStatistics;
import com.draralor.automap.cars.CarsTimers;
import com.draralor.automap.cars.CarsTimers_;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.MyUncaughtExceptionHandler;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.models.CarHistory;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.NetworkUtil;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.osmdroid.Layers.LayerController;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;
import com.draralor.automap.osmdroid.MapHelper;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.CarsActiveChecker;
import com.draralor.automap.utils.Utils;
import com.draralor.automap.utils.service.Configurations;
import com.draralor.automap.webSocket.WSController;
import com.draralor.automap.webSocket.WebSocket;

import de.tavendo.autobahn.WebSocketConnectionHandler;
import de.tavendo.autobahn.WebSocketException;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.LocationUtils;
import org.osmdroid.views.MapView;

import retrofit.RetrofitError;

public class MapFragment extends BaseFragment {

    /**
     * Request code passed with the fine-location permission request in btnLocation.
     */
    public static final int GPS_PERMISSION = 80;
    private static final String LOG_TAG = "MapFragment";
    public MapView mapView;
    public ImageButton btnLocation;
    /**
     * Message shown in a toast by btnLocation when neither the location overlay nor the last known
     * location gives a position.
     */
    String cant_find_your_location;
    /**
     * Host activity cast in onAttach; supplies the navigation helper that decides whether cars are
     * drawn and whether the map is visible.
     */
    private FragmentsCallbacks mCallbacks;
    /**
     * Helpers
     */
    private MapHelper mMapHelper;
    private LayerController mLayerController;
    private CarsRenderer mCarsRenderer;
    private WSController mWSController;
    private CarsTimers mCarsTimers;
    private CarsStatistics mCarsStatistics;
    /**
     * Reconnect attempts since the last successful open; reset to 0 in onOpen and capped at 4 in
     * onClose.
     */
    private int mNumberOfReconnect = 0;
    /**
     * Gate for drawLayers; only setLayersEnabled changes it, and only to true, so once set it
     * stays set for this fragment.
     */
    private boolean layersEnabled = false;

    private boolean mFirstOpenMap;

    private ActionBar mActionBar;
    private View mToolbarContent;
    private TextView mTextViewTotal;
    private TextView mTextViewInactive;
    private TextView mTextViewActive;
    /**
     * Time of the last stop or followed-car history request, in milliseconds. refreshData uses it
     * for its one-minute gate, and RefreshCarDataTask uses it as the start of the history window.
     */
    private long onStopTime;
    private ProfileInfo mProfileInfo;
    /**
     * Set when the user is sent to the location settings from the GPS dialog; onResume checks it
     * to run btnLocation once more on return.
     */
    private boolean enablingLocationInSettings = false;

    /**
     * The renderer is created here rather than in main, so isFollowCarMode and getCarsRenderer
     * return a non-null renderer before main has run.
     */
    public MapFragment() {
        mCarsRenderer = new CarsRenderer();
        mFirstOpenMap = true;
    }

    /**
     * Returns a MapFragment_ instance rather than a plain MapFragment.
     */
    public static MapFragment newInstance() {
        return new MapFragment_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * defaultSettings must run before drawCars, because the renderer is initialised with this
     * fragment there. Cars are not drawn while the navigation helper reports rotation in follow
     * mode.
     */
    public void main(){
        CarsActiveChecker.check();
        defaultSettings();//инициализация mMapHelper и тд
        if (!mCallbacks.getNavigationHelper().isRotationInFollowMode()) {
            drawCars();
        }
    }

    /**
     * Получение callbackcs для {@link BaseActivity}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallbacks = (FragmentsCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentsCallbacks");
        }
    }

    /**
     * Same check as the Activity overload; whichever overload runs, mCallbacks ends up as the
     * host, and a host without FragmentsCallbacks fails at attach time.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mCallbacks = (FragmentsCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentsCallbacks");
        }
    }

    /**
     * Location tracking is switched on here and off in onPause. After returning from the settings
     * screen, btnLocation either centres the map (GPS now on) or only clears the flag (GPS still
     * off).
     */
    @Override
    public void onResume() {
        super.onResume();
        mMapHelper.enableMyLocation();
        if(enablingLocationInSettings){
            btnLocation();
        }
    }

    /**
     * refreshData runs on every start, but the socket, the timers and the title are handled only
     * while the map is visible. The socket is opened only when it is not already connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        refreshData();
        if (mCallbacks.getNavigationHelper().isMapVisible()) {
            if (!WebSocket.isWSConnected()) {
                startWsConnection();
            }

            // startCarTimer does nothing if timers already exist, so calling it here and again in
            // onOpen starts only one set.
            startCarTimer();

            showTitle();
        }
    }

    /**
     * Cancels the layer controller's pending work before location tracking stops.
     */
    @Override
    public void onPause() {
        super.onPause();
        getLayerController().cancel();
        mMapHelper.disableMyLocation();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Timers stop before the socket disconnects. The stop time recorded next is what
        // refreshData and the history request measure from.
        stopCarTimer();
        WebSocket.disconnect();
        onStopTime = System.currentTimeMillis();

        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(false);
        }
        // The tile cache is cleared and the current view is saved into the profile each time the
        // fragment stops.
        mMapHelper.clearTileCache();
        saveCurrentMapBBox();
    }

    @Override
    public void onDestroyView() {
        mapView.getTileProvider().detach();
        super.onDestroyView();
    }

    /**
     * Shuts down rendering and layers and hard-clears the WMS cache; MarkerWrapper defaults are
     * reset after super.onDestroy.
     */
    @Override
    public void onDestroy() {
        mCarsRenderer.stopRendering();
        mLayerController.detach();
        mLayerController.clearWMSCacheHard();
        super.onDestroy();
        MarkerWrapper.cleanDefaults();
    }

    private void defaultSettings() {
        // After any layout change in follow mode, the map is re-centred on the followed car, so
        // resizing or a toolbar swap keeps that car in the middle.
        mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mCarsRenderer.isFollowCarMode()) {
                    Car c = mCarsRenderer.getFollowCar();
                    GeoPoint gp = new GeoPoint(c.getLat(), c.getLon());
                    mapView.getController().setCenter(gp);
                }
            }
        });


        /***
         * Инициализация helpers классов
         */
        mMapHelper = new MapHelper();
        mMapHelper.init(this, mapView);
        mWSController = new WSController(this);
        mLayerController = new LayerController(this);
        // The WMS cache is hard-cleared as soon as the controller exists, so layers start from an
        // empty cache on each init.
        mLayerController.clearWMSCacheHard();
        mCarsRenderer.init(this);
        mCarsStatistics = new CarsStatistics(this);

        // Installs a process-wide default handler; it applies to every thread that has no handler
        // of its own.
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());

        mToolbarContent = getActivity().findViewById(R.id.toolbarContent);

        mProfileInfo = ProfilePrefs.getCurrentProfile();
        // Starts the one-minute refresh gate from init time. For example, an onStart 40 000 ms
        // later skips the store fetch unless a car is being followed.
        onStopTime = System.currentTimeMillis();//при перезапуске приложения
    }

    /**
     * в этой вьюхе появляется кнопка с toolbar_follow_mode.xml
     */
    private void showActionBarFollowCarView() {

        // Hides the main toolbar and shows the follow toolbar, whose cancel button calls
        // disableFollowCarMode. The follow toolbar is then installed as the support action bar.
        BaseActivity activity = (BaseActivity) getActivity();
        Toolbar mainToolbar = activity.findViewById(R.id.toolbar);
        Toolbar followToolbar = activity.findViewById(R.id.toolbar_follow_mode);
        if (mainToolbar != null) {
            mainToolbar.setVisibility(View.GONE);
        }
        if (followToolbar != null) {
            followToolbar.setVisibility(View.VISIBLE);
            followToolbar.findViewById(R.id.toolbarContent).setVisibility(View.VISIBLE);

            ImageButton btnCancelFollow = followToolbar.findViewById(R.id.btnCancelFollow);
            btnCancelFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    disableFollowCarMode();
                }
            });
        }
        activity.setSupportActionBar(followToolbar);
        // Home and up are turned off only when the last fragment is not the LayersObjectsFragment_
        // one; otherwise the existing up arrow is kept.
        if (!mCallbacks.getNavigationHelper().getLastFragmentTag().equals(makeTag(LayersObjectsFragment_.class))) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setHomeButtonEnabled(false);
            }
        }
    }

    /**
     * показывает тулбар со статистикой автомобилей
     */
    private void showActionBarCounterView() {

        // Whatever the starting state, the statistics content ends up visible.
        Toolbar mainToolbar = getActivity().findViewById(R.id.toolbar);
        ViewGroup followToolbar = getActivity().findViewById(R.id.toolbar_follow_mode);

        //я перешел из режима слежения. В этом случае будет виден followToolbar
        if (followToolbar.getVisibility() == View.VISIBLE) {

            mainToolbar.setVisibility(View.VISIBLE);

            followToolbar.setVisibility(View.GONE);
            // The title moves from the follow toolbar to the main toolbar only on non-handset
            // layouts with a visible title container. The follow toolbar's text is cleared so the
            // title is not shown in both places.
            boolean isTitleVisible = followToolbar.findViewById(R.id.actionBarTitleContainer).getVisibility() == View.VISIBLE;
            if (!Utils.inHandsetMode() && isTitleVisible) {
                CharSequence title = ((TextView) followToolbar.findViewById(R.id.actionBarTitle)).getText();
                ((TextView) followToolbar.findViewById(R.id.actionBarTitle)).setText("");
                ((TextView) mainToolbar.findViewById(R.id.actionBarTitle)).setText(title);

                mainToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            }
        }
        mToolbarContent.setVisibility(View.VISIBLE);
    }

    /**
     * Отображает action bar
     */
    @Override
    public void showTitle() {
        // Can be reached after the fragment is detached, so it logs and returns instead of using a
        // null activity.
        if (getActivity() == null) {
            Log.e(LOG_TAG, "showTitle activity is null");
            return;
        }
        mActionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        if (mActionBar != null) {

            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(true);

            boolean isFollowCarMode = mCarsRenderer.isFollowCarMode();

            // On handsets, home, up and the home button are disabled in follow mode and enabled
            // otherwise; on larger layouts they are left as they are.
            if (Utils.inHandsetMode()) {
                mActionBar.setDisplayShowHomeEnabled(!isFollowCarMode);
                mActionBar.setDisplayHomeAsUpEnabled(!isFollowCarMode);
                mActionBar.setHomeButtonEnabled(!isFollowCarMode);
            }

            if (isFollowCarMode) {
                showActionBarFollowCarView();
            } else {
                showActionBarCounterView();
            }
        } else
            Log.e(LOG_TAG, "showTitle: mActionBar is null!");


    }

    /**
     * Стартует WebSocket
     */
    private void startWsConnection() {
        // The URI comes from Configurations. Failure to create the connection is only logged, with
        // no retry from here.
        String wsUri = Configurations.getInstance().getWsUri();
        try {
            WebSocket.createConnection(wsUri, new WebSocketConnectionHandler() {
                /**
                 * Connected
                 */
                @Override
                public void onOpen() {
                    // A successful open resets the counter, so each later drop gets a fresh set of
                    // four reconnect attempts.
                    mNumberOfReconnect = 0;
                    // Subscribes every glonass id in the CARS store at the moment of connecting.
                    Cars cars = (Cars) StoreManager.getInstance().getStore(Stores.CARS);
                    Set<Long> carGlonassIds = cars.getGlonassIds();

                    mWSController.subscribeCarsToWs(carGlonassIds);
                    startCarTimer();
                }

                /**
                 * Get the message
                 */
                @Override
                public void onTextMessage(String payload) {
                    // Each text frame is handed to WSController as-is.
                    mWSController.executeGetMessage(payload);
                }

                /**
                 * Connection was closed
                 */
                @Override
                public void onClose(int code, String reason) {

                    // A close after the fragment is detached returns at once, so no reconnect is
                    // tried then.
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return; //so we don't call a method on a null object
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWSController.cancelExecutingGetMessage();
                            stopCarTimer();
                            // For example, four closes in a row each trigger a reconnect, and the
                            // counter goes from 0 to 4. A fifth close with no onOpen between does
                            // nothing, and a killed socket is never reconnected.
                            if (!WebSocket.isKilled() && mNumberOfReconnect < 4) {//make 4 attempts to reconnect
                                mNumberOfReconnect++;
                                try {
                                    WebSocket.reconnect();
                                } catch (WebSocketException e) {
                                }
                            }
                        }
                    });
                }
            });
        } catch (WebSocketException e) {
            Log.e(LOG_TAG, "startWsConnection: " + e.getLocalizedMessage());
        }
    }


    /**
     * Используется при запуске приложения
     */
    private void drawCars() {
        mCarsRenderer.render();
    }

    /**
     * Используется при обновлении данных и применении фильтров
     */
    protected void redrawCars() {
        // The renderer is cleared even when the activity is gone, but cars are drawn again only
        // while attached. The info window is closed on the UI thread.
        mCarsRenderer.clear();
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //закрывает iw одного автомобиля
                    getMapHelper().getInfoWindow().close();
                }
            });
            drawCars();
        }

    }

    /**
     * Does nothing until setLayersEnabled has been called.
     */
    public void drawLayers() {
        if (layersEnabled) {
            mLayerController.drawLayers();
        }
    }

    /**
     * Layers are drawn before cars.
     */
    public void redrawCarsAndLayers() {
        drawLayers();

        redrawCars();
    }

    /**
     * Draws layers, then has the renderer show the car with this glonass id.
     */
    public void showCar(Long glonassId) {
        drawLayers();
        mCarsRenderer.showFoundedCar(glonassId);
    }

    /**
     * Only switches the renderer. The follow toolbar is set up by showActionBarFollowCarView when
     * showTitle sees follow mode.
     */
    public void followCar(Long glonassId) {
        //скрывает MainToolbar
        mCarsRenderer.enableFollowCarMode(glonassId);
    }

    public boolean isFollowCarMode() {
        return mCarsRenderer.isFollowCarMode();
    }

    /**
     * показывает MainToolbar
     */
    public void disableFollowCarMode() {
        // Makes the main toolbar visible and hides the follow toolbar along with its title
        // container. The renderer then leaves follow mode, and the main toolbar is reinstalled as
        // the support action bar.
        BaseActivity baseActivity = (BaseActivity) getActivity();
        Toolbar mainToolbar = baseActivity.findViewById(R.id.toolbar);
        if (mainToolbar != null) {
            mainToolbar.setVisibility(View.VISIBLE);

        }
        Toolbar followToolbar = baseActivity.findViewById(R.id.toolbar_follow_mode);
        if (followToolbar != null) {
            followToolbar.findViewById(R.id.actionBarTitleContainer).setVisibility(View.GONE);
            followToolbar.setVisibility(View.GONE);
        }
        mCarsRenderer.disableFollowCarMode();
        baseActivity.setSupportActionBar(mainToolbar);
    }

    /**
     * The arguments are unboxed in the comparison below, so none may be null.
     */
    public void setNumberOfCars(Integer countActive, Integer countInactive, Integer countTotal) {
        // The text views are looked up from the toolbar content on the first call and cached after
        // that.
        if (mTextViewTotal == null) { // активити может сдохнуть
            View viewContainer = mToolbarContent.findViewById(R.id.statisticsContainer);
            mTextViewTotal = viewContainer.findViewById(R.id.textViewTotal);
            mTextViewInactive = viewContainer.findViewById(R.id.textViewInactive);
            mTextViewActive = viewContainer.findViewById(R.id.textViewActive);
        }

        // The current values are read back from the text views, so each must hold a plain integer
        // for parseInt.
        int activeCurrent = Integer.parseInt(mTextViewActive.getText().toString());
        int inactiveCurrent = Integer.parseInt(mTextViewInactive.getText().toString());
        int totalCurrent = Integer.parseInt(mTextViewTotal.getText().toString());

        // For example, with 5, 2 and 7 shown, a call with (5, 2, 7) changes nothing. A call with
        // (6, 1, 7) rewrites all three and redraws the cars, unless a car is being followed.
        if (activeCurrent != countActive || inactiveCurrent != countInactive || countTotal != totalCurrent) {
            mTextViewActive.setText(String.valueOf(countActive));
            mTextViewInactive.setText(String.valueOf(countInactive));
            mTextViewTotal.setText(String.valueOf(countTotal));
            if (!mCarsRenderer.isFollowCarMode()) {
                redrawCars();
            }
        }
    }

    /**
     * refresh cars, cars groups and organizations
     */
    public void refreshData() {
        long ONE_MINUTE = 1000 * 60;
        long nowTime = System.currentTimeMillis();
        // In follow mode every call refreshes. Otherwise a refresh starts only once at least 60
        // 000 ms have passed since onStopTime; for example, 40 000 ms after a stop nothing is
        // fetched.
        if (isFollowCarMode() || (nowTime - onStopTime >= ONE_MINUTE)) {//получить новые данные с интервалом в 1 минуту
            new RefreshCarDataTask().execute();
        }

    }

    /**
     * Creates and starts the timers only when none exist; repeated calls are no-ops.
     */
    private void startCarTimer() {
        if (mCarsTimers == null) {
            mCarsTimers = CarsTimers_.getInstance_(getActivity());
            mCarsTimers.go(this);
        }
    }

    /**
     * Nulls the field after cancelling, so the next startCarTimer builds a new instance.
     */
    private void stopCarTimer() {
        if (mCarsTimers != null) {
            mCarsTimers.cancelTimers();
            mCarsTimers = null;
        }
    }

    /**
     * Zoom buttons step the map controller's zoom by one level either way.
     */
    public void btnZoomIn() {
        mapView.getController().zoomIn();
    }

    public void btnZoomOut() {
        mapView.getController().zoomOut();
    }

    public void btnLocation() {

        // Without fine-location permission, the method only asks for it; nothing is centred on
        // this call.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    GPS_PERMISSION);

        } else {

            // GPS is enabled
            if (NetworkUtil.isGPSEnabled()) {
                // GPS is on, so any pending return from the settings screen is settled here.
                enablingLocationInSettings = false;

                // The overlay's live fix is preferred. If it has none, the last known location
                // from the LocationManager is used instead.
                GeoPoint myLocation = mMapHelper.getLocationOverlay().getMyLocation();
                if (myLocation == null) {

                    LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    Location lastLocation = LocationUtils.getLastKnownLocation(locationManager);
                    if (lastLocation == null)
                        myLocation = null;
                    else
                        myLocation = new GeoPoint(lastLocation);
                }
                if (myLocation == null) {
                    Toast.makeText(getActivity(), cant_find_your_location, Toast.LENGTH_SHORT).show();
                } else {
                    mapView.getController().animateTo(myLocation);
                    mMapHelper.redrawMyLocation();
                }
            } else {//GPS disabled
                // Returning from the settings screen with GPS still off clears the flag and shows
                // no dialog, so each resume does not reopen it.
                if(enablingLocationInSettings){
                    enablingLocationInSettings = false;
                    return;
                }
                // The positive button opens the system location settings and sets the flag, so
                // onResume calls btnLocation again on return.
                DialogInterface.OnClickListener goToSettings = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        getActivity().startActivity(intent);
                        enablingLocationInSettings = true;
                    }
                };

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setMessage(R.string.gps_disabled);
                alertDialog.setPositiveButton(R.string.go_to_settings, goToSettings);

                alertDialog.show();
            }
        }
    }

    public MapHelper getMapHelper() {
        return mMapHelper;
    }

    public LayerController getLayerController() {
        return mLayerController;
    }

    public boolean getLayersEnabled() {
        return layersEnabled;
    }

    /**
     * One-way switch; nothing in the fragment sets layersEnabled back to false.
     */
    public void setLayersEnabled() {
        layersEnabled = true;
    }

    public CarsRenderer getCarsRenderer() {
        return mCarsRenderer;
    }

    public boolean isFirstOpenMap() {
        return mFirstOpenMap;
    }

    public void setFirstOpenMap(boolean mFirstOpenMap) {
        this.mFirstOpenMap = mFirstOpenMap;
    }

    public FragmentsCallbacks getCallbacks() {
        return mCallbacks;
    }

    public WSController getWSController() {
        return mWSController;
    }

    public CarsStatistics getCarsStatistics() {
        return mCarsStatistics;
    }


    /**
     * Does nothing when there is no current profile.
     */
    private void saveCurrentMapBBox() {
        if (ProfilePrefs.getCurrentProfile() == null)
            return;

        BoundingBoxE6 boundingBoxE6 = mapView.getBoundingBox();

        // The E6 values are microdegrees divided into degrees, stored as "north, south, east,
        // west"; for example, 55750000 becomes 55.75.
        mProfileInfo.setBoundingBox(boundingBoxE6.getLatNorthE6() / 1E6 +
                ", " + boundingBoxE6.getLatSouthE6() / 1E6 +
                ", " + boundingBoxE6.getLonEastE6() / 1E6 +
                ", " + boundingBoxE6.getLonWestE6() / 1E6);

        List<ProfileInfo> profiles = ProfilePrefs.getProfiles();
        // The profile is written back only if an equal entry is already in the saved list. It is
        // removed and re-added at the end, then the list is saved, and the current profile is
        // replaced when it is equal.
        if (profiles.remove(mProfileInfo)) {
            profiles.add(mProfileInfo);

            ProfilePrefs.saveProfiles(profiles);
            if (mProfileInfo.equals(ProfilePrefs.getCurrentProfile())) {
                ProfilePrefs.setCurrentProfile(mProfileInfo);
            }
        }
    }

    /**
     * Shows a progress dialog, loads data on a background thread, applies it on the UI thread,
     * then dismisses the dialog.
     */
    private class RefreshCarDataTask extends AsyncTask<Void, Void, Void> {
        List<CarHistory> carHistory;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // In follow mode, only the followed car's history from onStopTime to now is fetched.
            // The list starts empty, so a caught error leaves an empty history.
            if (isFollowCarMode()) {
                Car followedCar = mCarsRenderer.getFollowCar();
                Token token = TokenManager.getToken();
                long now = System.currentTimeMillis();
                carHistory = new ArrayList<CarHistory>();
                try {
                    carHistory = Api.getService().getCarHistory(followedCar.getGlonassId(), onStopTime, now, token.getValue());
                } catch (NoConnectionException | NoHttpResponseException | AccessDeniedException | ResourcesNotFoundedException e) {

                } catch (RetrofitError error) {
                    // A RetrofitError is logged to Crashlytics unless its cause is exactly
                    // InterruptedIOException; subclasses of it are still logged.
                    if (error.getCause() == null || !error.getCause().getClass().equals(InterruptedIOException.class)) {
                        Crashlytics.logException(error);
                    }
                }
                // Advanced whether or not the request succeeded, so the next window starts at this
                // request's end.
                onStopTime = now;
            } else {
                // Outside follow mode, the three stores are fetched one after another, then the
                // per-group counts are recomputed.
                StoreManager.getInstance().fetchStore(Stores.CARS);
                StoreManager.getInstance().fetchStore(Stores.ORGANIZATIONS);
                StoreManager.getInstance().fetchStore(Stores.GROUPS);
                getCarsStatistics().setCountCarsGroups();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            CarsActiveChecker.check();
            if (isFollowCarMode()) {
                // The last history entry becomes the followed car's position, and every entry is
                // appended to its path in order. The car data is updated even when the history is
                // empty.
                if (!carHistory.isEmpty()) {

                    CarHistory lastLocationCarHistory = carHistory.get(carHistory.size() - 1);
                    mCarsRenderer.getFollowCar().setLat(lastLocationCarHistory.getLat());
                    mCarsRenderer.getFollowCar().setLon(lastLocationCarHistory.getLng());
                    for (CarHistory carHistoryItem : carHistory) {
                        mCarsRenderer.updatePathFollowedCar(new GeoPoint(carHistoryItem.getLat(), carHistoryItem.getLng()));
                    }
                }
                mCarsRenderer.updateCarData(mCarsRenderer.getFollowCar());
            } else {
                // Outside follow mode, the freshly fetched stores are shown by redrawing layers
                // and then cars.
                redrawCarsAndLayers();
            }

            dismissProgressDialog();


        }
    }
}
