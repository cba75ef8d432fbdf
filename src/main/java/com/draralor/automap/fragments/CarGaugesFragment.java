/*
 * Lists the gauges of one car. getInstance creates the CarGaugesFragment_ subclass with the car id
 * in its arguments, and main reads it back, sets the title and calls getGauges. getGauges fetches
 * the gauges in the device language and hands them to createGaugesList, or on failure shows a
 * message and closes the screen. createGaugesList sets the adapter, hides the existGauges text
 * when there is at least one gauge, and dismisses the progress dialog.
 */
package com.draralor.automap.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.adapters.GaugesArrayAdapter;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.models.Gauge;
import com.draralor.automap.models.Token;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.stores.StoreManager;

import java.util.List;
import java.util.Locale;

import org.androidannotations.api.BackgroundExecutor;

public class CarGaugesFragment extends BaseFragment {

    private Long carId;

    TextView existGauges;

    ListView gaugesList;

    /**
     * The id goes in the arguments, so a fragment the system recreates still has it.
     */
    public static CarGaugesFragment getInstance(Long carId) {
        CarGaugesFragment carGaugesFragment = new CarGaugesFragment_();
        Bundle args = new Bundle();
        args.putLong("carId", carId);
        carGaugesFragment.setArguments(args);
        return carGaugesFragment;
    }

    public void main() {
        // getLong gives 0 when the key is absent.
        carId = getArguments().getLong("carId");
        mTitle = getString(R.string.title_car_gauges);
        showTitle();
        getGauges();
    }

    @Override
    public void onDestroy() {
        // Stops the task named "carGaugesThread", interrupting it if it is running, before the
        // fragment is torn down.
        BackgroundExecutor.cancelAll("carGaugesThread", true);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AutomapApplication.getRefWatcher(getActivity()).watch(this);
    }

    /**
     * On a network exception the error is shown and the screen closed; gauges stays null, and
     * createGaugesList then returns early.
     */
    protected void getGauges() {
        Token token = TokenManager.getToken();
        List<Gauge> gauges = null;
        try {
            gauges = Api.getService().getCarGauges(carId, token.getValue(), Locale.getDefault().getLanguage());
            StoreManager.getInstance().getStore(Stores.GAUGE_CATEGORIES);

        } catch (NoConnectionException | NoHttpResponseException | AccessDeniedException | ResourcesNotFoundedException e) {
            e.printStackTrace();
            // The message follows the exception type. For example, an AccessDeniedException shows
            // access_denied, and any caught type not tested first falls through to not_found_404.
            showError(e instanceof NoConnectionException ? R.string.no_connection
                    : e instanceof NoHttpResponseException ? R.string.server_is_not_available
                    : e instanceof AccessDeniedException ? R.string.access_denied : R.string.not_found_404);
        }
        createGaugesList(gauges);
    }

    /**
     * Shows the message, then pops this fragment off the navigation stack, as the car screen does.
     */
    protected void showError(int message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        ((FragmentsCallbacks) getActivity()).getNavigationHelper().removeFragment();
    }

    protected void createGaugesList(List<Gauge> gauges) {
        if (gauges == null) return;
        // An empty list keeps existGauges visible. The adapter is still set, so the list shows no
        // rows.
        if (!gauges.isEmpty()) existGauges.setVisibility(View.GONE);
        GaugesArrayAdapter adapter = new GaugesArrayAdapter(getActivity(), gauges);
        gaugesList.setAdapter(adapter);
        dismissProgressDialog();

    }
}
