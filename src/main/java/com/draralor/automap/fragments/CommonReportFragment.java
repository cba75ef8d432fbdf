/*
 * Report screen that fills in the report parameters the user is not prompted for. The constructor
 * maps three non-prompted parameter names to the kind of value list each takes, either cars or
 * groups. viewNonPromptedParams walks mParameters and shows a list field for each non-prompted
 * parameter via viewFieldWithValuesList. A non-prompted name that is missing from that map marks
 * the report as invalid: it is logged to Crashlytics, a toast is shown, and the fragment is
 * removed.
 */
package com.draralor.automap.fragments;

import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.R;
import com.draralor.automap.enums.JReportNoPromptType;
import com.draralor.automap.enums.JReportParamValueType;
import com.draralor.automap.models.reports.ReportParameter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Отображение множественных отчетов.
 */

public class CommonReportFragment extends JReportFragment {
    private static final String LOG_TAG = "CommonReportFragment";

    /**
     * IN_GROUP_ID and IN_GROUPS_IDS both map to GROUPS, so single-group and multi-group parameters
     * share one value list kind.
     */
    private final HashMap<String, JReportParamValueType> noPromptReports = new HashMap<>();

    /**
     * Соответствие имён параметров без запроса типам их значений
     */
    public CommonReportFragment() {
        super();
        noPromptReports.put(JReportNoPromptType.IN_CAR_ID.getType(), JReportParamValueType.CARS);
        noPromptReports.put(JReportNoPromptType.IN_GROUP_ID.getType(), JReportParamValueType.GROUPS);
        noPromptReports.put(JReportNoPromptType.IN_GROUPS_IDS.getType(), JReportParamValueType.GROUPS);
    }

    /**
     * Заполнение параметров отчета разных типов
     */
    @Override
    protected void viewNonPromptedParams() {
        for (int i = 0; i < mParameters.size(); i++) {
            ReportParameter parameter = mParameters.get(i);
            if (!parameter.getPrompt()) {
                JReportParamValueType valueType = noPromptReports.get(parameter.getName());

                if (valueType == null) {
                    Crashlytics.logException(new Throwable("Report with prompt: false where parameter name = " + parameter.getName() + ". Report id = " + reportId));
                    Toast.makeText(getActivity(), getString(R.string.incorrect_jreport), Toast.LENGTH_LONG).show();
                    ((FragmentsCallbacks) getActivity()).getNavigationHelper().removeFragment();
                    // Stops at the first unknown parameter; fields already shown for earlier
                    // parameters are left in place while the fragment is removed.
                    return;
                }

                viewFieldWithValuesList(valueType, parameter);
            }
        }
    }

    @Override
    protected boolean viewIsEmpty() {
        // A null parameter list counts as empty, the same as a list with no entries.
        return mParameters == null || mParameters.size() == 0;
    }

}
