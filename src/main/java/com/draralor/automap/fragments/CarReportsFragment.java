/*
 * Lists the car-type reports and opens a CarReportFragment for the one tapped, passing along this
 * screen's car id. getReports runs an AsyncTask that fetches every report with the current token,
 * keeps those whose type is CAR in mReportsList, and then calls setReports and closes the progress
 * dialog on the UI thread. An error is routed through publishProgress: a toast is shown for a
 * missing connection or an unreachable server, the dialog is closed and the task is cancelled, so
 * onPostExecute does not run. mCarId comes from getInstance, or from the saved state after the
 * fragment is recreated.
 */
package com.draralor.automap.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.draralor.automap.R;
import com.draralor.automap.enums.JReportType;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.reports.JReport;
import com.draralor.automap.models.reports.Report;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;

import java.util.ArrayList;
import java.util.List;

public class CarReportsFragment
        extends JReportsFragment
{
    private static final String LOG_TAG = CarReportsFragment.class.getSimpleName();

    /**
     * Kept so that onDestroy can cancel a load that has not finished. It is cleared in
     * onPostExecute.
     */
    private AsyncTask<Void, Exception, Void> mLoadTask;
    private Long mCarId; // car 'in_car_id' param etc.

    public static CarReportsFragment getInstance(Long carId)
    {
        CarReportsFragment fragment = new CarReportsFragment();
        // Stored in a field rather than in the arguments, so it is lost on recreation and read
        // back from the "carId" key in onActivityCreated.
        fragment.mCarId = carId;

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (mCarId == null)
        {
            mCarId = savedInstanceState.getLong("carId");
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // This callback can arrive while the fragment is detached, and setTitle needs an activity
        // for getString.
        if (getActivity() == null)
        {
            return;
        }

        if (!hidden)
        {
            setTitle();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putLong("carId", mCarId);
    }

    @Override
    public void onDestroy()
    {
        if (mLoadTask != null)
        {
            // cancel(false) lets doInBackground finish but makes AsyncTask call onCancelled
            // instead of onPostExecute, so setReports is not called after the fragment is gone.
            mLoadTask.cancel(false);
        }

        super.onDestroy();
    }

    @Override
    protected void setOnItemClickListener()
    {
        mReportsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Collapses an open search before navigating, so the query view does not stay
                // expanded over the next screen.
                if (mSearchItem != null && mSearchItem.isActionViewExpanded())
                {
                    mSearchItem.collapseActionView();
                }

                saveListViewPosition();

                Report report = mReportsArrayAdapter.getItem(position);
                // The car id is passed in explicitly, since the opened report uses it to fill its
                // in_car_id parameter.
                CarReportFragment fragment = CarReportFragment.newInstance(report.getId(), mCarId, report.getName());

                ((FragmentsCallbacks) getActivity()).getNavigationHelper().setFragment(fragment, false);
            }
        });
    }

    @Override
    protected void setTitle()
    {
        mTitle = getString(R.string.reports);
        showTitle();
    }

    @Override
    protected void getReports()
    {
        mLoadTask = new AsyncTask<Void, Exception, Void>()
        {
            @Override
            protected void onPreExecute()
            {
                showProgressDialog();
            }

            @Override
            protected Void doInBackground(Void... params)
            {
                Token token = TokenManager.getToken();

                try
                {
                    List<JReport> reports = Api.getService().getJReports(token.getValue());
                    // A fresh list is built on the background thread for each load and replaces
                    // any earlier one.
                    mReportsList = new ArrayList<>();

                    for (Report r : reports)
                    {
                        // Only reports whose type resolves to CAR are kept. For example, a list of
                        // three reports where one is CAR leaves a single entry.
                        JReport report = (JReport) r;
                        JReportType type = JReportType.find(report.getType());

                        if (type == JReportType.CAR)
                        {
                            mReportsList.add(report);
                        }
                    }
                } catch (Exception e)
                {
                    // publishProgress hands the exception to onProgressUpdate on the UI thread.
                    // doInBackground still returns normally, so the list may be empty or partly
                    // filled.
                    publishProgress(e);
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Exception... err)
            {
                Exception e = err[0];

                if (e instanceof NoConnectionException)
                {
                    Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                }
                else if (e instanceof NoHttpResponseException)
                {
                    Toast.makeText(getActivity(), getString(R.string.server_is_not_available), Toast.LENGTH_LONG).show();
                }

                if (e != null)
                {
                    dismissProgressDialog();

                    e.printStackTrace();
                    // Cancelling here makes the task end through onCancelled instead of
                    // onPostExecute, so setReports is not called after a failed load.
                    cancel(false);
                }
            }

            @Override
            protected void onPostExecute(Void result)
            {
                setReports();
                dismissProgressDialog();
                // Cleared only here, so onDestroy can still cancel a result not yet delivered.
                mLoadTask = null;
            }
        }.execute();
    }
}
