package com.draralor.automap.fragments;

import android.os.Bundle;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.R;
import com.draralor.automap.enums.JReportNoPromptType;
import com.draralor.automap.models.reports.ReportParameter;

public class CarReportFragment
        extends JReportFragment
{
    private static final String LOG_TAG = CarReportFragment.class.getSimpleName();
    private FragmentsCallbacks mCallbacks;
    private Long mCarId;

    public static CarReportFragment newInstance(Long id, Long carId, String name)
    {
        CarReportFragment fragment = new CarReportFragment();
        // The car id is kept in a field, not in arguments; after recreation it comes back only
        // from the saved state.
        fragment.mCarId = carId;

        Bundle args = new Bundle();
        args.putLong("id", id);
        args.putBoolean("isExtern", false);
        args.putString("reportName", name);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        mCallbacks = (FragmentsCallbacks) getActivity();

        if (mCarId == null)
        {
            // On recreation the field is null, so it is read from the bundle written in
            // onSaveInstanceState; a null bundle here would throw. It is read before the base
            // class shows the restored parameters, which fills in the car id.
            mCarId = savedInstanceState.getLong("mCarId");
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Unboxing a null mCarId would throw, so the car id must be set before state is saved.
        outState.putLong("mCarId", mCarId);
    }

    @Override
    protected void viewNonPromptedParams()
    {
        // extras parameters
        for (int i = 0; i < mParameters.size(); i++)
        {
            ReportParameter param = mParameters.get(i);

            if (!param.getPrompt())
            {
                // Only the car id parameter may be filled without a prompt; any other hidden
                // parameter aborts the report.
                JReportNoPromptType type = JReportNoPromptType.find(param.getName());
                if (type == JReportNoPromptType.IN_CAR_ID)
                {
                    mValues.put(param.getId(), Long.toString(mCarId));

                    // When the car id is the only parameter nothing is left to ask, so the report
                    // is built right away.
                    if (mParameters.size() == 1)
                    {
                        createReport();
                    }
                } else
                {
                    Crashlytics.logException(new Throwable("Car Report with prompt: false where parameter name = " + param.getName() + ". Report id = " + reportId));
                    Toast.makeText(getActivity(), getString(R.string.incorrect_jreport), Toast.LENGTH_LONG).show();

                    // The fragment is closed because the report cannot be filled in; the other parameters
                    // are not looked at.
                    mCallbacks.getNavigationHelper().removeFragment();
                    return;
                }
            }
        }
    }

    /**
     * Checks parameters count.
     * With prompt: false report has one non-prompted parameter in_car_id.
     * If there are only non-prompted parameters for view, return true.
     *
     * @return true if there is nothing to show
     */
    @Override
    protected boolean viewIsEmpty()
    {
        // One parameter or fewer counts as empty, since that single one is the hidden car id.
        return mParameters == null || mParameters.size() <= 1;
    }
}
