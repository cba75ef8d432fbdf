/*
 * Shows the selectable values of one report parameter and hands the chosen value back to the
 * fragment that opened this one. main() runs once the list view has been found, and it picks a
 * loader from the "paramType" argument. Cars and groups come from the local StoreManager stores,
 * and library values come from the server with the current token. The subclass runs both loaders
 * on background tasks and posts their results to setListItems and their errors to reportException
 * on the UI thread. Tapping an item sends the parameter, type, id and name to the target
 * fragment's onActivityResult and closes this screen.
 */
package com.draralor.automap.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.adapters.JReportsParamValuesAdapter;
import com.draralor.automap.enums.JReportParamValueType;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.reports.JReportParameterValue;
import com.draralor.automap.models.reports.ReportParameter;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.Group;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.stores.StoreManager;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;

public class JReportParamValuesFragment extends BaseFragment {

    private static final String LOG_TAG = "ReportParamValues";

    /**
     * Request code the target fragment receives with the chosen value, so it must check for 15 to
     * tell this answer from other results.
     */
    protected static final int PARAM_VALUES_FRAGMENT_ANSWER = 15;

    /**
     * The subclass fills this from the layout and sets it back to null when the view is destroyed,
     * so a null here means a result has arrived after the view is gone.
     */
    ListView paramValuesList;

    /**
     * The subclass fills both fields from the "param" and "reportId" arguments before main() runs.
     */
    ReportParameter mParam;
    long mReportId;

    private FragmentsCallbacks mCallbacks;

    /**
     * Builds the subclass so that argument injection and thread switching take effect. The "param"
     * and "reportId" keys must match the ones the subclass reads, while "paramType" stays only in
     * the arguments and is read by main().
     */
    public static JReportParamValuesFragment newInstance(ReportParameter param, String type, long reportId) {
        JReportParamValuesFragment f = new JReportParamValuesFragment_();
        Bundle args = new Bundle();
        args.putParcelable("param", param);
        args.putString("paramType", type);
        args.putLong("reportId", reportId);
        f.setArguments(args);
        return f;
    }

    void main() {
        mTitle = mParam.getName();
        showTitle();
        // The host activity must implement FragmentsCallbacks, or this cast throws
        // ClassCastException.
        mCallbacks = (FragmentsCallbacks) getActivity();
        paramValuesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cars, groups and server values are all stored as JReportParameterValue, so getId
                // and getName work for every list source.
                JReportParameterValue value = (JReportParameterValue) parent.getAdapter().getItem(position);
                Intent intent = new Intent();
                intent.putExtra("param", mParam);
                intent.putExtra("paramType", getArguments().getString("paramType"));
                intent.putExtra("resultId", value.getId());
                intent.putExtra("result", value.getName());
                // The result goes straight to the target fragment, so the caller must have set one
                // with setTargetFragment before showing this screen.
                getTargetFragment().onActivityResult(PARAM_VALUES_FRAGMENT_ANSWER, Activity.RESULT_OK, intent);
                mCallbacks.getNavigationHelper().removeFragment();
            }
        });

        // The stored string is turned back into the enum, and an unknown string gives null.
        JReportParamValueType paramType = JReportParamValueType.find(getArguments().getString("paramType"));
        showProgressDialog();
        if (paramType == null) {
            return;
        }
        // CARS and GROUPS come from local stores, while LIB and EXTERN_LIB need a server request
        // for this report and parameter id.
        switch (paramType) {
            case CARS:
            case GROUPS:
                getNoPromptParameterValues(paramType);
                break;
            case LIB:
            case EXTERN_LIB:
                getLibs(paramType);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Dropping the listener releases the anonymous class, which holds a reference to this
        // fragment.
        paramValuesList.setOnItemClickListener(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // These task ids must match the ones the subclass uses for its background loaders, and
        // true interrupts a task that is already running.
        BackgroundExecutor.cancelAll("noPromptParamValuesThread", true);
        BackgroundExecutor.cancelAll("libsParamValuesThread", true);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AutomapApplication.getRefWatcher(getActivity()).watch(this);
    }

    protected void getNoPromptParameterValues(JReportParamValueType paramType) {
        // The store is looked up by the enum's type key, and the raw list is cast element by
        // element below, so an element of the wrong class throws ClassCastException.
        List items = StoreManager.getInstance().getStore(paramType.getType()).getAll();
        ArrayList<JReportParameterValue> paramValues = new ArrayList<>();
        // Any type other than CARS is read as groups, and only CARS and GROUPS reach this method
        // from main().
        if (paramType == JReportParamValueType.CARS) {
            for (Car car : (List<Car>) items) {
                paramValues.add(car);
            }
        } else {
            for (Group group : (List<Group>) items) {
                paramValues.add(group);
            }
        }
        setListItems(paramValues);
    }

    protected void getLibs(JReportParamValueType paramType) {
        List<JReportParameterValue> paramValues = null;
        Token token = TokenManager.getToken();
        try {
            if (paramType == JReportParamValueType.EXTERN_LIB) {
                // On any exception paramValues stays null. reportException is posted first and
                // setListItems second, so the error is handled before the dialog is dismissed.
                paramValues = (List) Api.getService().getJReportExternParameterValues(mReportId, mParam.getId(), token.getValue());
            } else {
                paramValues = (List) Api.getService().getJReportParameterValues(mReportId, mParam.getId(), token.getValue());
            }
        } catch (Exception e) {
            reportException(e);
        }
        setListItems(paramValues);
    }

    /**
     * An empty or null list keeps the current adapter, and values that arrive after the view is
     * gone are dropped, but the progress dialog is always dismissed.
     */
    protected void setListItems(List<JReportParameterValue> paramValues) {
        if (paramValues != null && paramValues.size() > 0 && paramValuesList != null) {
            JReportsParamValuesAdapter adapter = new JReportsParamValuesAdapter(getActivity(), paramValues);
            paramValuesList.setAdapter(adapter);
        }
        dismissProgressDialog();
    }

    /**
     * Shows a message for known network errors, then any non-null error also closes this screen;
     * an error that arrives after the view is gone is dropped.
     */
    protected void reportException(Exception e) {
        if (paramValuesList == null) return;
        if (e instanceof NoConnectionException)
            Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
        else if (e instanceof NoHttpResponseException)
            Toast.makeText(getActivity(), getString(R.string.server_is_not_available), Toast.LENGTH_LONG).show();
        else if (e instanceof ResourcesNotFoundedException) {
            Toast.makeText(getActivity(), getString(R.string.jreport_404_not_found), Toast.LENGTH_LONG).show();
        }
        if (e == null) return;
        e.printStackTrace();
        dismissProgressDialog();
        // Closing the screen means no value is returned to the target fragment.
        mCallbacks.getNavigationHelper().removeFragment();
    }

}
