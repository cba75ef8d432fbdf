/*
 * Shows the details screen for one car. The cached car from the car store supplies the title and
 * the basic fields, while the server supplies a detailed record, the custom field definitions, a
 * street address and a driver phone. main reads the stores, sets the title and starts getCarInfo.
 * Once both server answers arrive, showMainObjectInfo fills the header and starts the photo,
 * address and phone loads, and showCustomFields appends one table row per visible field. The
 * progress dialog opened in main is normally dismissed by showPhone, the last step, or by
 * getCarInfo when loading fails. Navigation goes through the activity, which must implement
 * FragmentsCallbacks.
 */
package com.draralor.automap.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.models.Address;
import com.draralor.automap.models.CarSingle;
import com.draralor.automap.models.CustomField;
import com.draralor.automap.models.CustomFieldValue;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.CarMark;
import com.draralor.automap.models.storeModels.CarModel;
import com.draralor.automap.models.storeModels.Group;
import com.draralor.automap.models.storeModels.Organization;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.stores.Store;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

/**
 * Instances are created as CarFragment_, which binds the view fields, reads the car id argument
 * and calls main once the view exists. Several public methods here are re-run by that subclass on
 * a background or the UI thread.
 */
public class CarFragment extends BaseFragment {

    private static final String LOG_TAG = "CarFragment";
    /**
     * Must match the key CarFragment_ reads when it fills mCarId.
     */
    private final static String M_CAR_ID_ARG = "carId";

    /**
     * Filled from the arguments in onCreate, before main runs.
     */
    Long mCarId;
    /**
     * Summary record from the car store, used for ids, position, speed, date and title. mCarSingle
     * holds the server's detailed record with custom field values, notes, photo flag and device
     * phone.
     */
    private Car mCar;
    private CarSingle mCarSingle;
    private Store orgStore;
    private Store groupStore;
    private Store carStore;
    private Store markStore;
    private Store modelStore;

    /**
     * Definitions for the custom fields, matched by id against the car's values in
     * showCustomFields.
     */
    private List<CustomField> mCustomFields;
    private FragmentsCallbacks mCallbacks;
    /**
     * Kept so onDestroy can cancel the phone lookup.
     */
    private AsyncTask<Void, Void, String> mPhoneTask;

    /**
     * These view fields are set by CarFragment_ after the view is created and cleared when it is
     * destroyed, so they are null outside that window.
     */
    TextView carNoNameField;
    TextView markModelField;
    TextView glonassIdField;
    TextView groupOrgField;
    TextView address;
    TextView number;
    TextView speed;
    TextView updated;
    ImageView photo;
    ProgressBar progress;
    RelativeLayout imageContainer;
    TableLayout carInfoTable;

    /**
     * The id goes into the arguments, so a fragment the system recreates still reads it back.
     * carId must not be null, as putLong unboxes it.
     */
    public static CarFragment newInstance(Long carId) {
        CarFragment fragment = new CarFragment_();
        Bundle args = new Bundle();
        args.putLong(M_CAR_ID_ARG, carId);
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onPause() {
        super.onPause();
        // A dialog left open by an unfinished load is closed whenever the screen is paused.
        dismissProgressDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both ids are the task names CarFragment_ uses for getCarInfo and getAddress. Passing
        // true interrupts a task that is already running.
        BackgroundExecutor.cancelAll("carInfoThread", true);
        BackgroundExecutor.cancelAll("addressThread", true);
        // Keeps showPhone from running once the screen is gone.
        if (mPhoneTask != null) mPhoneTask.cancel(false);
    }

    /**
     * CarFragment_ clears photo only after calling this method, so the field is still set when the
     * request is cancelled.
     */
    @Override
    public void onDestroyView() {
        // A photo still loading is cancelled: its callback touches the views dropped with this one.
        Picasso.get().cancelRequest(photo);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hands the detached fragment to the application's reference watcher, which reports it if
        // it is not garbage collected afterwards.
        AutomapApplication.getRefWatcher(getActivity()).watch(this);
    }

    /**
     * Runs once the views are bound, and the order matters. prepareTitle reads carStore, which
     * prepareStores sets. showTitle shows the mTitle that prepareTitle sets. mCallbacks must be
     * assigned before getCarInfo, whose error path calls showError.
     */
    public void main() {
        showProgressDialog();
        prepareStores();
        prepareTitle();
        showTitle();
        mCallbacks = (FragmentsCallbacks) getActivity();
        getCarInfo();
    }

    /**
     * Runs on the "carInfoThread" background task. If a call throws, nothing is shown and only
     * the progress dialog is dismissed. An AccessDeniedException shows no message and leaves
     * the fragment open.
     */
    public void getCarInfo() {
        Token token;
        token = TokenManager.getToken();
        try {
            // If the first call throws, the second is skipped, so on a first run both fields stay
            // null and the else branch below runs.
            mCarSingle = Api.getService().getCar(mCarId, token.getValue());
            mCustomFields = Api.getService().getCustomfields(token.getValue());
        } catch (NoConnectionException e) {
            // CarFragment_ posts showError to the UI thread, where it shows the message and closes
            // this screen.
            showError(getString(R.string.no_connection));
            e.printStackTrace();
        } catch (NoHttpResponseException e) {
            showError(getString(R.string.server_is_not_available));
        } catch (AccessDeniedException e) {
            e.printStackTrace();
        } catch (ResourcesNotFoundedException e) {
            showError(getString(R.string.not_found_404));
            e.printStackTrace();
        }

        // The results are only rendered when the car and its custom field list both loaded.
        if (mCarSingle != null && mCustomFields != null) {
            mCarSingle.getHasPic();
            // Both calls are posted to the UI thread in this order. showMainObjectInfo leaves the
            // progress dialog open for showPhone to dismiss.
            showMainObjectInfo();
            showCustomFields();
        } else dismissProgressDialog();
    }

    /**
     * Needs mCallbacks, which main sets before any load starts.
     */
    public void showError(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        mCallbacks.getNavigationHelper().removeFragment();
    }

    /**
     * Walks the car's own values, not the definitions. Each value is matched by field id to its
     * definition, and a value with no definition is skipped. A field marked invisible is matched
     * but not shown. For example, a value with field id 7 whose visible definition is named
     * "Color" adds the row "Color | value". Rows appear in the map's iteration order.
     */
    public void showCustomFields() {
        for (Map.Entry<String, CustomFieldValue> entry : mCarSingle.getCarInfo().getCustomFields().entrySet()) {
            Long id = entry.getValue().getFieldId();
            for (CustomField field : mCustomFields) {
                // Ids are compared with equals because both are Long objects, and == would compare
                // references.
                if (field.getId().equals(id)) {
                    if (field.getVisible()) addrow(field.getName(), getSpecifiedValue(entry.getValue().getValue(), field.getFormat()));
                    break;
                }
            }
        }
    }

    /**
     * Converts one raw value by its field format. null gives " - ", "date" gives a formatted time
     * stamp, and "bool" gives the localised yes or no. Any other format returns the value itself,
     * which must then be a String.
     */
    private String getSpecifiedValue(Object value, String format) {
        if (value == null) return " - ";
        switch (format) {
            case "date":
                // date values arrive as milliseconds in a Double
                Long millis = ((Double) value).longValue();
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss ");
                return sdf.format(new Date(millis));
            case "bool":
                return (boolean) value ? getResources().getString(R.string.yes) : getResources().getString(R.string.no);
            default:
                return (String) value;
        }
    }

    /**
     * Appends one label/value row to carInfoTable. The grey label is right-aligned with 5 dp of
     * left padding, the dark value sits 20 dp to its right, and both may wrap onto several lines.
     */
    private void addrow(String key, String value) {
        TableRow tableRow = new TableRow(getActivity());
        TextView keyTV = new TextView(getActivity());
        keyTV.setText(key);
        keyTV.setTextSize(14);
        keyTV.setPadding(Utils.dpToPixels(5, getActivity()), 0, 0, 0);
        keyTV.setSingleLine(false);
        keyTV.setTextColor(Color.parseColor("#6c6c6c"));
        keyTV.setGravity(Gravity.RIGHT);
        tableRow.addView(keyTV);
        // The width cap is only applied at the next layout pass, so the label may first lay out at
        // full width.
        setMaxWidth(keyTV);


        TextView valueTV = new TextView(getActivity());
        valueTV.setText(value);
        valueTV.setTextSize(14);
        valueTV.setSingleLine(false);
        valueTV.setTextColor(Color.parseColor("#222222"));
        valueTV.setGravity(Gravity.LEFT);

        TableRow.LayoutParams lp = new TableRow.LayoutParams();
        lp.setMargins(Utils.dpToPixels(20, getActivity()), 0, 0, 0);
        tableRow.addView(valueTV, lp);
        carInfoTable.addView(tableRow);
    }

    // Limits the label to half the table width once the table has been laid out
    private void setMaxWidth(final TextView tv) {
        // Each label registers its own listener, so a table with ten rows runs ten listeners on
        // the next layout and none after.
        carInfoTable.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int width = carInfoTable.getWidth();
                        // For example, a table laid out at 720 px caps the label at 360 px,
                        // leaving the other half for the value.
                        tv.setMaxWidth(width / 2);
                        ViewTreeObserver obs = carInfoTable.getViewTreeObserver();
                        // The listener removes itself after one pass. API 16 renamed the removal
                        // method, so older devices use the earlier name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            obs.removeOnGlobalLayoutListener(this);
                        else
                            obs.removeGlobalOnLayoutListener(this);
                    }
                });
    }

    /**
     * Runs on the UI thread through CarFragment_. The mark, model, organisation and group are
     * looked up in the local stores by ids from mCar, so each must be present there before its
     * getName call.
     */
    public void showMainObjectInfo() {
        loadIconsAndShow();
        getAddress();

        CarMark carMark = (CarMark) markStore.getById(mCar.getMarkId());
        CarModel carModel = (CarModel) modelStore.getById(mCar.getModelId());
        Organization organization = (Organization) orgStore.getById(mCar.getOrganizationId());
        Group group = (Group) groupStore.getById(mCar.getGroupId());

        // For example, car number "A123" and name "Truck" show as "A123 Truck".
        String carNo = mCar.getCarNo() + " " + mCar.getName();
        carNoNameField.setText(carNo);

        String markName = carMark.getName() + " " + carModel.getName();
        // For example, mark "Ab" and model "Cd" show as "AB CD".
        markModelField.setText(markName.toUpperCase());

        glonassIdField.setText(getString(R.string.glonass_id, mCar.getGlonassId().toString()));
        // Shown as "group (organisation)".
        String groupOrgStr = group.getName() + " (" + organization.getName() + ")";
        groupOrgField.setText(groupOrgStr);
        speed.setText(getResources().getString(R.string.km_h, mCar.getSpeed()));

        Long lastUpdate = mCar.getLastUpdate();
        // lastUpdate is taken as epoch milliseconds and shown in the device's time zone.
        Date date = new Date(lastUpdate);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss ");
        String formattedDate = sdf.format(date);
        updated.setText(formattedDate);

        // Started last. Its result reaches showPhone, which closes the progress dialog.
        getDriverPhone();

    }

    // Falls back to the device phone when no driver phone is known
    private void showPhone(String phoneNumber) {
        if (phoneNumber.isEmpty()) phoneNumber = mCarSingle.getDevphone();
        // Autolinking is switched off only for the placeholder, so the "no phone" text is not
        // turned into a link. A real number keeps the view's own settings.
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            phoneNumber = getString(R.string.no_phone);
            number.setAutoLinkMask(0);
            number.setTypeface(null, Typeface.ITALIC);
            number.setTextColor(Color.parseColor("#6c6c6c"));
        }
        number.setText(phoneNumber);
        dismissProgressDialog();
    }

    private void getDriverPhone() {
        // The task is stored before it starts so onDestroy can cancel it. cancel(false) lets a
        // running lookup finish but stops onPostExecute from being delivered.
        mPhoneTask = new AsyncTask<Void, Void, String>() {
            // Phone of the first active driver, or empty if there is none
            @Override
            protected String doInBackground(Void... params) {
                Token token;
                Response response;
                String phoneNumber = "";
                try {
                    token = TokenManager.getToken();
                    response = Api.getService().getDrivers(mCarId, token.getValue());
                    // The body is read as a JSON array of entries, each with a boolean "active"
                    // and a "driver" object holding "phone".
                    JSONArray array = new JSONArray(Utils.convertStreamToString(response.getBody().in()));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject el = array.getJSONObject(i);
                        if (el.getBoolean("active")) {
                            phoneNumber = el.getJSONObject("driver").getString("phone");
                            break;
                        }
                    }

                } catch (NoConnectionException | AccessDeniedException | ResourcesNotFoundedException |
                        NoHttpResponseException | IOException | JSONException e) {
                    // Any failure, including an entry without "active", leaves the empty string,
                    // which showPhone treats as no driver phone.
                    e.printStackTrace();
                }
                return phoneNumber;
            }

            @Override
            protected void onPostExecute(String phoneNumber) {
                showPhone(phoneNumber);
            }
        }.execute();

    }

    /**
     * Runs on the "addressThread" background task through CarFragment_. It looks up the address of
     * the cached car position in the device language. A failed call or an empty answer gives "-";
     * otherwise the first address's label is used.
     */
    public void getAddress() {
        Token token;
        List<Address> addresses = null;
        token = TokenManager.getToken();
        try {
            addresses = Api.getService().getAddress(
                    mCar.getLat(),
                    mCar.getLon(),
                    token.getValue(), Locale.getDefault().getLanguage());
        } catch (NoConnectionException | NoHttpResponseException | AccessDeniedException |
                ResourcesNotFoundedException e) {
            e.printStackTrace();
        }
        String addressLabel;
        if (addresses == null || addresses.isEmpty()) addressLabel = "-";
        else addressLabel = addresses.get(0).getLabel();
        // CarFragment_ posts this to the UI thread and drops it if the view is gone.
        setAddress(addressLabel);
    }

    public void setAddress(String addressLabel) {
        address.setText(addressLabel);
    }

    /**
     * Shows the photo container only when the detailed record says the car has a picture. On
     * success only the spinner is hidden; on error the whole container is hidden.
     */
    private void loadIconsAndShow() {
        if (mCarSingle.getHasPic()) {
            setPhotoVisibility(true);
            String url = getImageUrl();
            Picasso.get().load(url).into(photo, new Callback() {
                @Override
                public void onSuccess() {
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    setPhotoVisibility(false);
                }
            });
        } else
            setPhotoVisibility(false);
    }


    private String getImageUrl() {
        // For example, car id 42 gives "<server>/cars/42/pic?token=<token value>", built from the
        // current profile's server and the current token.
        return ProfilePrefs.getCurrentProfile().getServer() + "/cars/" + mCar.getId().toString() + "/pic?token=" + TokenManager.getToken().getValue();
    }

    private void setPhotoVisibility(boolean visible) {
        if (visible)
            imageContainer.setVisibility(View.VISIBLE);
        else
            imageContainer.setVisibility(View.GONE);
    }

    private void prepareStores() {
        // These lookups must run before prepareTitle and showMainObjectInfo read from the stores.
        carStore = StoreManager.getInstance().getStore(Stores.CARS);
        markStore = StoreManager.getInstance().getStore(Stores.MARKS);
        modelStore = StoreManager.getInstance().getStore(Stores.CAR_MODELS);
        orgStore = StoreManager.getInstance().getStore(Stores.ORGANIZATIONS);
        groupStore = StoreManager.getInstance().getStore(Stores.GROUPS);
    }

    private void prepareTitle() {
        // The car must already be in the car store. Its number becomes the title.
        mCar = (Car) carStore.getById(mCarId);
        mTitle = mCar.getCarNo();
    }

    /**
     * createReport and openEvents pass the GLONASS id from mCar, while openGauges and openReports
     * pass mCarId.
     */
    public void createReport() {
        mCallbacks.getNavigationHelper().setFragment(IntervalsReportsFragment.getInstance(mCar.getGlonassId()), false);
    }

    public void followCar() {
        // This screen is closed first, then the activity is asked to follow the car by its id.
        mCallbacks.getNavigationHelper().removeFragment();
        mCallbacks.followCar(mCarId);
    }

    public void openGauges() {
        mCallbacks.getNavigationHelper().setFragment(CarGaugesFragment.getInstance(mCarId), false);
    }

    public void openEvents() {
        mCallbacks.getNavigationHelper().setFragment(CarEventsFragment.getInstance(mCar.getGlonassId()), false);
    }

    public void openReports() {
        mCallbacks.getNavigationHelper().setFragment(CarReportsFragment.getInstance(mCarId), false);
    }

    public void openNote() {
        // The notes come from the server's detailed record, so this needs getCarInfo to have
        // succeeded.
        String carNote = mCarSingle.getCarInfo().getNotes();
        mCallbacks.getNavigationHelper().setFragment(CarNoteFragment.getInstance(carNote), false);
    }

}
