/*
 * Shows a car's details in the popup of its map marker. onOpen binds the marker and car, starts a
 * background UpdateCarInfo load from the organization, model, mark and group stores, writes the
 * results to the views on the UI thread, and swaps the marker icon to its selected form.
 * updatePosition moves the open popup to the marker's new position and reloads, and onClose
 * restores the active or inactive icon and drops the marker and car. The fields mMarker, mCar,
 * isOpened and mUpdateInfoStopped carry this state between the callbacks and the background tasks.
 */
package com.draralor.automap.osmdroid;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.R;
import com.draralor.automap.enums.CarIconState;
import com.draralor.automap.enums.CarIconType;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.CarFragment;
import com.draralor.automap.fragments.FragmentsCallbacks;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.CarMark;
import com.draralor.automap.models.storeModels.CarModel;
import com.draralor.automap.models.storeModels.Group;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.network.NetworkUtil;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;
import com.draralor.automap.stores.Store;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.CarsActiveChecker;
import com.draralor.automap.utils.IconUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.osmdroid.bonuspack.overlays.MarkerInfoWindow;
import org.osmdroid.bonuspack.overlays.OverlayWithIW;
import org.osmdroid.views.MapView;

public class CarInfoWindow extends MarkerInfoWindow {

    private final static String LOG_TAG = "CarInfoWindow";

    private Context mContext;

    private MarkerWrapper mMarker;

    private Car mCar;

    private InfoWindowListener mListener;

    private TextView popupTitle, modelText, groupText, organizationText, speedText, updateText;
    private Button btnMore;
    /**
     * Pattern gives day.month.year, two spaces, then 24-hour time with a trailing space; used only
     * from the background load.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss ");

    /**
     * Set once an info load has filled the open window, so later onOpen calls skip reloading until
     * onClose resets it.
     */
    private boolean mUpdateInfoStopped = false;
    /**
     * True between onOpen and onClose; updatePosition, onClustered and the load's result all check
     * it.
     */
    private boolean isOpened = false;

    public CarInfoWindow(int layoutResId, MapView mapView, InfoWindowListener listener) {
        super(layoutResId, mapView);

        // init common fields
        mContext = mapView.getContext();
        // mView is the layout the superclass inflated from layoutResId, so each text view and the
        // button is looked up once here.
        popupTitle = mView.findViewById(R.id.popup_title);
        modelText = mView.findViewById(R.id.modelText);
        groupText = mView.findViewById(R.id.groupText);
        organizationText = mView.findViewById(R.id.organizationText);
        speedText = mView.findViewById(R.id.speedText);
        updateText = mView.findViewById(R.id.updateText);
        btnMore = mView.findViewById(R.id.btnMore);

        this.mListener = listener;
    }

    @Override
    public void onOpen(Object o) {
        isOpened = true;
        if (mListener != null) {
            // The listener is told on every open, even when the reload below is skipped.
            mListener.onOpen();
        }

        if (!mUpdateInfoStopped) {
            mMarker = (MarkerWrapper) o;
            Car car = (Car) mMarker.getRelatedObject();

            // Only a different car clears the old text and shows the download placeholder;
            // reopening the same car keeps its previous text until the new load lands.
            if (!car.equals(mCar)) {
                mCar = car;
                clearCarInfo();
            }

            updateCarInfo();
            changeIcon(CarIconState.SELECTED, mMarker, mCar);
        }
    }

    private void updateCarInfo() {
        new UpdateCarInfo().execute();
    }

    public void updatePosition() {
        if (isOpened) {
            if (mMarker.getInfoWindow() != null) {
                Log.d(LOG_TAG, "updatePosition");
                // The popup is re-anchored by writing the marker's current position into its
                // MapView layout params; this path reloads info even when mUpdateInfoStopped is
                // set.
                MapView.LayoutParams layoutParams = (MapView.LayoutParams) getView().getLayoutParams();
                layoutParams.geoPoint = mMarker.getPosition();
                getView().setLayoutParams(layoutParams);
                getView().invalidate();

                updateCarInfo();
                changeIcon(CarIconState.SELECTED, mMarker, mCar);
            }
        }
    }

    public void onClustered(MarkerWithLabel marker) {
        if (isOpened) {
            OverlayWithIW current = mMarker;
            // Compared by reference, so only the exact marker object now showing the popup closes
            // it.
            if (marker == current) {
                // открыто инфо окно
                if (current.getInfoWindow() != null) {
                    mMarker.getInfoWindow().close();
                    mMarker = marker;
                }
            }
        }
    }

    @Override
    public void onClose() {
        // Resetting the flag lets the next onOpen load fresh info.
        mUpdateInfoStopped = false;
        isOpened = false;

        // Icon state follows CarsActiveChecker, so the deselected marker shows active or inactive
        // rather than selected.
        changeIcon(CarsActiveChecker.isCarActive(mCar) ? CarIconState.ACTIVE : CarIconState.INACTIVE, mMarker, mCar);
        mMarker = null;
        mCar = null;
        super.onClose();
    }

    private void clearCarInfo() {
        mMarker.setTitle("");
        popupTitle.setText("");
        modelText.setText("");
        groupText.setText("");
        organizationText.setText("");
        // Speed shows the download string as a placeholder until a load completes.
        speedText.setText(getView().getResources().getString(R.string.download));
        updateText.setText("");
    }

    private void changeIcon(final CarIconState iconState, final MarkerWrapper marker, final Car car) {
        // если иконка направлена, то повернуть маркер
        if (car.getIconType().equals(CarIconType.DIM_2.getValue())) {
            // Only cars with the DIM_2 icon type are rotated, using the direction truncated to an
            // int by intValue.
            marker.setRotation(car.getDirection().intValue());
        }

        // узнать статус машины и поменять иконку
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {

                // Icon loading runs in the background; setIcon runs on the UI thread, which draws
                // the marker.
                return IconUtils.INSTANCE.loadIcon(car, iconState.getValue(), mContext);
            }

            @Override
            protected void onPostExecute(Drawable carIcon) {
                marker.setIcon(carIcon);
            }
        }.execute();


    }

    public MarkerWrapper getLastMarker() {
        return mMarker;
    }

    public boolean isOpened() {
        return isOpened;
    }

    public Car getCar() {
        return mCar;
    }

    /**
     * Loads the popup's text off the UI thread; its fields hand the results from doInBackground to
     * onPostExecute.
     */
    private class UpdateCarInfo extends AsyncTask<Void, Void, Void> {

        String mFormattedDate;
        String mOrgName;
        String mCarModelName;
        String mGroupName;
        String mTitle;

        @Override
        protected Void doInBackground(Void... params) {
            if (mCar != null) {
                try {
                    Long date = mCar.getLastUpdate();
                    // getLastUpdate is a Long; a null value fails on unboxing here, lands in the
                    // catch and cancels the task.
                    mFormattedDate = sdf.format(new Date(date));

                    Store organizations = StoreManager.getInstance().getStore(Stores.ORGANIZATIONS);
                    Store carModels = StoreManager.getInstance().getStore(Stores.CAR_MODELS);
                    Store carMarks = StoreManager.getInstance().getStore(Stores.MARKS);
                    Store groups = StoreManager.getInstance().getStore(Stores.GROUPS);

                    Organization org = (Organization) organizations.getById(mCar.getOrganizationId());
                    // A missing store entry leaves the matching text empty rather than failing,
                    // and the check below reports such a car.
                    mOrgName = org == null ? "" : org.getName();

                    CarModel carModel = (CarModel) carModels.getById(mCar.getModelId());
                    mCarModelName = carModel == null ? "" : carModel.getName();

                    CarMark mark = (CarMark) carMarks.getById(mCar.getMarkId());
                    String markName = mark == null ? "" : mark.getName();

                    Group group = (Group) groups.getById(mCar.getGroupId());
                    mGroupName = group == null ? "" : group.getName();

                    if (org == null || carModel == null || mark == null || group == null){
                        Crashlytics.setString("Car", mCar.toString());
                        Crashlytics.logException(new Exception("Car with strange fields"));
                    }

                    // For car number A123 and mark M the title is "A123 (M)"; with no mark it
                    // becomes "A123 ()".
                    mTitle = mCar.getCarNo() + " (" + markName + ")";

                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    // Cancelling keeps onPostExecute from writing partial data.
                    cancel(false);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Skipping when isOpened is false leaves a window closed mid-load with its cleared
            // state and the reload flag unset.
            if (!isCancelled() && isOpened) {
                // Marked on the UI thread, so a window closed during the load stays unmarked.
                mUpdateInfoStopped = true;
                mMarker.setTitle(mTitle);
                popupTitle.setText(mTitle);
                modelText.setText(mCarModelName);
                groupText.setText(mGroupName);
                organizationText.setText(mOrgName);
                // Speed goes through the km_h string resource as its format argument.
                speedText.setText(getView().getResources().getString(R.string.km_h, mCar.getSpeed()));
                updateText.setText(mFormattedDate);

                // The click handler reads mCar when tapped and opens CarFragment for that car id
                // only when online; the map view's context must implement FragmentsCallbacks for
                // the cast to work.
                btnMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (NetworkUtil.isOnline()) {
                            ((FragmentsCallbacks) mMapView.getContext()).getNavigationHelper().setFragment(CarFragment.newInstance(mCar.getId()), true);
                        } else
                            Toast.makeText(mContext, R.string.no_connection, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
}
