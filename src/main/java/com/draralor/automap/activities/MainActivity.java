/*
 * Main screen that hosts the map and six other fragments and serves as their callback hub.
 * onCreate fills mFragments by index constant, restores the car tag ids, adds the map to
 * mapContainer directly and hands the whole array to NavigationHelper. onStart registers a
 * connectivity receiver and onStop removes it. Home and back presses close the menu, pop a
 * fragment, leave follow-car mode or finish, in a fixed order. As FragmentsCallbacks it lets
 * fragments start a car search, show or follow a car, refresh the map and share the tag ids.
 */
package com.draralor.automap.activities;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.example.releasenotesdownloader.ReleaseNotesActivity;
import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.fragments.AboutFragment;
import com.draralor.automap.fragments.BaseFragment;
import com.draralor.automap.fragments.CarsFragment;
import com.draralor.automap.fragments.CommonReportsFragment;
import com.draralor.automap.fragments.FragmentsCallbacks;
import com.draralor.automap.fragments.GroupsLayersFragment;
import com.draralor.automap.fragments.MapFragment;
import com.draralor.automap.fragments.NavigationHelper;
import com.draralor.automap.fragments.OrganizationsFragment;
import com.draralor.automap.fragments.TagsFragment;
import com.draralor.automap.network.NetworkChangeReceiver;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Utils;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements FragmentsCallbacks {

    private static final String LOG_TAG = "MainActivity";

    /**
     * Sets the size of mFragments, so every index constant below must stay under it.
     */
    public static final int FRAGMENT_COUNT = 7;
    /**
     * Back-stack depth treated as the base level in handset mode when the home button is pressed.
     */
    public static final int TOP_LEVEL_FRAGMENTS = 1;
    public static final int MAP = 0;
    public static final int CARS = 1;
    public static final int ORGANIZATIONS = 2;
    public static final int REPORTS = 3;
    public static final int LAYERS = 4;
    public static final int TAGS = 5;
    public static final int ABOUT = 6;

    /**
     * The same object is also stored in mFragments[MAP].
     */
    private MapFragment mMapFragment;
    private NavigationHelper mNavigationHelper;
    private BaseFragment[] mFragments = new BaseFragment[FRAGMENT_COUNT];
    /**
     * Lives only in memory and is handed out by getSavedStates. onSaveInstanceState does not write
     * it.
     */
    Bundle mFragmentsStates = new Bundle();
    public NetworkChangeReceiver mNetworkChangeReceiver;
    private AlertDialog mGpsEnablingDialog;

    /**
     * Stays null until it is restored from a bundle or set through setCarsTagIds.
     */
    private ArrayList<Long> mCarTagIds = null;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before the restart check, so release notes are handled even on the path that
        // has already redirected to the start screen.
        ReleaseNotesActivity.init(this, "automap-android");
        ReleaseNotesActivity.showWhatsNew(this);

        // BaseActivity has already called finish(). A finish inside onCreate leads straight to
        // onDestroy, so onStart and onStop never reach the null mNavigationHelper.
        if (AutomapApplication.RECREATED_WITH_PROCESS) return;

        mFragments[MAP] = mMapFragment = MapFragment.newInstance();
        mFragments[CARS] = CarsFragment.newInstance();
        mFragments[ORGANIZATIONS] = OrganizationsFragment.newInstance();
        mFragments[REPORTS] = CommonReportsFragment.newInstance();
        mFragments[LAYERS] = GroupsLayersFragment.newInstance();
        mFragments[TAGS] = TagsFragment.newInstance();
        mFragments[ABOUT] = AboutFragment.Companion.newInstance();

        // Saved state takes priority. A fresh launch falls back to the intent extras, and a
        // missing key leaves the ids null.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (bundle != null) {
            // Tag ids come from the state onSaveInstanceState stored when the activity is
            // recreated, else from the launching intent extras.
            mCarTagIds = (ArrayList<Long>) bundle.getSerializable("mCarTagIds");
        }

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The menu icon appears only in handset mode.
        if (Utils.inHandsetMode() && toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_menu);
        }
        setSupportActionBar(toolbar);

        // Only the map is added here, through the platform FragmentManager. The other fragments
        // are managed by NavigationHelper.
        getFragmentManager().beginTransaction().add(R.id.mapContainer, mFragments[MAP]).commit();
        mNavigationHelper = new NavigationHelper(this);
        mNavigationHelper.setupNavigation(mFragments, toolbar);

        // Logs only whether a token exists, never its value.
        Log.d(LOG_TAG, "onCreate: token present = " + (TokenManager.getToken().getValue() != null));
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Outside handset mode the map menu is never inflated.
        if (!Utils.inHandsetMode()) return true;

        // In follow-car mode the menu stays empty.
        if (mMapFragment.isFollowCarMode()) return true;
        getMenuInflater().inflate(R.menu.map_menu, menu);

        CarsFragment carsFragment = (CarsFragment) mFragments[CARS];
        // Search shows only when the map is visible or the cars list is in search-only mode. For
        // example, the cars list opened normally with the map hidden hides it.
        if (!mNavigationHelper.isMapVisible() && (carsFragment == null || !carsFragment.isForSearchOnly())) {
            menu.findItem(R.id.map_search).setVisible(false);
        }
        return true;
    }

    @Override protected void onStart() {
        super.onStart();

        // включаем бродкаст со слушателем состояния сети
        mNetworkChangeReceiver = new NetworkChangeReceiver();
        mNetworkChangeReceiver.setMainActivityHandler(this);
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkChangeReceiver, intentFilter);

        mNavigationHelper.initFragments();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An absent extra gives 0, which means no car to follow.
        Long carId = intent.getLongExtra("carId", 0L);
        if (carId != 0L) followCar(carId);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        Utils.hideSoftKeyboard(this);

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Example: in handset mode, a back stack of 2 pops a fragment, while a back stack of 1
            // toggles the menu. In other modes any entry pops a fragment.
            int fragmentsCount = Utils.inHandsetMode() ? TOP_LEVEL_FRAGMENTS : 0;
            boolean addedFromPopup = BaseFragment.addedFromPopup(mNavigationHelper.getLastFragmentTag());

            // Если в стеке есть фрагменты сверх верхнего уровня или фрагмент открыт из popup - убираем его из стека
            if (getFragmentManager().getBackStackEntryCount() > fragmentsCount || addedFromPopup) {
                mNavigationHelper.removeFragment();
            } else { // иначе открываем/закрываем меню
                if (mNavigationHelper.isMenuOpened()) {
                    mNavigationHelper.closeMenu();
                } else {
                    mNavigationHelper.openMenu();
                }
            }
            return true;
        } else if (id == R.id.map_search) {
            searchCars();
            // Rebuilds the menu so the search item follows the cars fragment's new search-only
            // state.
            invalidateOptionsMenu();
            return true;
        }
        // Unhandled items return false so other handlers can process them.
        return false;
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When Utils.isHandset() is true, orientation changes are ignored here.
        if (Utils.isHandset()) return;

        invalidateOptionsMenu();
        mNavigationHelper.changeOrientation();

        if (mMapFragment.isFollowCarMode()) {
            // Following the same car again reapplies follow mode in the new layout. This expects a
            // follow car whenever follow mode is on.
            followCar(mMapFragment.getCarsRenderer().getFollowCar().getId());
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MapFragment.GPS_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0) break;
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mMapFragment.btnLocation();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // User refused to grant permission.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.gps_not_allowed);
                    builder.setMessage(R.string.gps_permission_disabled);
                    mGpsEnablingDialog = builder.show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request or result code, removes the current fragment.
        mNavigationHelper.removeFragment();
    }

    @Override public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the tag ids are persisted across recreation.
        bundle.putSerializable("mCarTagIds", mCarTagIds);
    }

    @Override protected void onStop() {
        super.onStop();
        // отключаем бродкаст со слушателем состояния сети
        if (mNetworkChangeReceiver != null) {
            mNetworkChangeReceiver.setMainActivityHandler(null);
            unregisterReceiver(mNetworkChangeReceiver);
        }
        if (mGpsEnablingDialog != null) {
            // Cancelling prevents a dialog window from outliving the stopped activity.
            mGpsEnablingDialog.cancel();
            mGpsEnablingDialog = null;
        }
    }

    @Override public void onDestroy() {
        // Runs on every destruction, including the immediate finish after a process restart.
        StoreManager.getInstance().stop();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Back order: close the menu, pop a fragment, leave follow mode, and only then finish.
        if (mNavigationHelper.isMenuOpened()) {
            mNavigationHelper.closeMenu();
        } else if (getFragmentManager().getBackStackEntryCount() != 0) {
            mNavigationHelper.removeFragment();
        } else if (mMapFragment.isFollowCarMode()) {
            mMapFragment.disableFollowCarMode();
        } else finish();
    }

    /*************** interface methods ***************/

    @Override public void searchCars() {
        CarsFragment carsFragment = (CarsFragment) mFragments[CARS];
        // Search-only mode is set before the fragment is shown.
        carsFragment.setForSearchOnly();
        mNavigationHelper.setFragment(carsFragment, true);
    }

    @Override public Bundle getSavedStates() {
        // All fragments share this one bundle instance.
        return mFragmentsStates;
    }

    @Override public NavigationHelper getNavigationHelper() {
        return mNavigationHelper;
    }

    @Override public MapFragment getMapFragment() {
        return mMapFragment;
    }

    @Override public void showFoundCar(Long carId) {
        mMapFragment.showTitle();
        mMapFragment.showCar(carId);
    }

    @Override public void followCar(Long carId) {
        // The info window is closed and the layer controller cancelled before following starts, so
        // the map shows only the followed car.
        mMapFragment.getMapHelper().closeInfoWindow();
        mMapFragment.getLayerController().cancel();
        mMapFragment.followCar(carId);
        mNavigationHelper.enableFollowCarMode();
    }

    @Override public void setCarsTagIds(ArrayList<Long> carTagIds) {
        mCarTagIds = carTagIds;
    }

    @Override public ArrayList<Long> getCarsTagIds() {
        return mCarTagIds;
    }

    @Override public void updateMapStatistics() {
        mMapFragment.getCarsStatistics().setCountCarsGroups();
        mMapFragment.getCarsStatistics().setCountCarsOrgs();
        mMapFragment.getCarsStatistics().countOfCars();
    }

    @Override public void updateMap() {
        // Redraws are skipped while following a car.
        if (!mMapFragment.isFollowCarMode()) mMapFragment.redrawCarsAndLayers();
    }
}
