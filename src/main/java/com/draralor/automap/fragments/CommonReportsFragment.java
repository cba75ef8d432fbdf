/*
 * List of reports that opens a CommonReportFragment for the tapped entry. getReports loads the
 * list in an AsyncTask using the current token and two requests. The first fetches JReports,
 * filtered to the EXTERNAL and CARS_GROUPS types; the second appends the JReportExtern entries.
 * Errors from either request are published as progress and shown as toasts. Loading starts from
 * onResume when this fragment is last in navigation, and from onHiddenChanged when it becomes
 * visible, in both cases only while the list is null or empty.
 */
package com.draralor.automap.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.draralor.automap.R;
import com.draralor.automap.enums.JReportType;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.reports.JReport;
import com.draralor.automap.models.reports.JReportExtern;
import com.draralor.automap.models.reports.Report;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Множественный просмотр отчетов
 *
 */
public class CommonReportsFragment extends JReportsFragment {

    private static final String LOG_TAG = "CommonReportsFragment";

    private AsyncTask<Void, Exception, Void> mLoadTask;


    /**
     * Создание экземпляра
     */
    public static CommonReportsFragment newInstance() {
        return new CommonReportsFragment();
    }

    /**
     * Создание обработчика нажатия на список отчетов
     */
    @Override
    protected void setOnItemClickListener() {
        mReportsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // An expanded search is collapsed before the list position is saved and the report
                // screen is opened.
                if (mSearchItem != null && mSearchItem.isActionViewExpanded()) {
                    mSearchItem.collapseActionView();
                }
                saveListViewPosition();
                Report clickedObject = mReportsArrayAdapter.getItem(position);
                Bundle args = new Bundle();
                args.putLong("id", clickedObject.getId());
                // Both kinds of report pass the same id and name arguments, so isExtern is what
                // tells the report screen which list the entry came from.
                args.putBoolean("isExtern", clickedObject instanceof JReportExtern);
                args.putString("reportName", clickedObject.getName());
                CommonReportFragment fragment = new CommonReportFragment();
                fragment.setArguments(args);
                ((FragmentsCallbacks) getActivity()).getNavigationHelper().setFragment(fragment, false);
            }
        });

    }

    /**
     * Наименование фрагмента
     */
    @Override
    protected void setTitle() {
        mTitle = getString(R.string.reports);
        showTitle();
    }

    /**
     * Контроль видимости фрагмента
     * и информации о нем
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // The search view is toggled even when no activity is attached; the early return below
        // only guards the calls that need getActivity.
        showSearchView(!hidden);

        if (getActivity() == null) return;

        if (!hidden) {
            // An empty list triggers a reload every time the fragment is shown, including after a
            // previous load that returned nothing.
            if (mReportsList == null || mReportsList.size() == 0) {
                getActivity().findViewById(R.id.reportsContainer).setVisibility(View.VISIBLE);
                getReports();
            }

            setTitle();
            getActivity().invalidateOptionsMenu();
        }

    }

    /**
     * Восстановление фрагмента после прерывания
     * или сворачивания
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only the fragment that is last in navigation loads on resume; a hidden one waits for
        // onHiddenChanged.
        if (((FragmentsCallbacks) getActivity()).getNavigationHelper().getLastFragmentTag().equals(makeTag())) {
            if (mReportsList == null || mReportsList.size() == 0) {
                getActivity().findViewById(R.id.reportsContainer).setVisibility(View.VISIBLE);
                getReports();
            }
        }

    }

    /**
     * Разрушение фрагмента
     */
    @Override
    public void onDestroy() {
        // cancel(false) does not interrupt the request in progress, but it makes AsyncTask skip
        // onPostExecute, so setReports and dismissProgressDialog are not run for a destroyed
        // fragment.
        if (mLoadTask != null && mLoadTask.getStatus() == AsyncTask.Status.RUNNING)
            mLoadTask.cancel(false);
        super.onDestroy();
    }

    /**
     * Получение отчетов от сервера
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    protected void getReports() {

        // A new task is created only when none exists or the last one has finished, so calls made
        // while a load is pending or running are ignored.
        if (mLoadTask == null || mLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
            mLoadTask = new AsyncTask<Void, Exception, Void>() {
                @Override
                protected void onPreExecute() {
                    showProgressDialog();
                }

                @Override
                protected Void doInBackground(Void... param) {
                    Token token = TokenManager.getToken();
                    // The list is replaced on each load, so older results are dropped rather than
                    // appended to; it is made before the requests, so either may fail alone.
                    mReportsList = new ArrayList<>();
                    try
                    {
                        List<JReport> jReports = Api.getService().getJReports(token.getValue());

                        for (JReport jReport : jReports)
                        {
                            JReportType type = JReportType.find(jReport.getType());


                            // Report types other than these two from the first request are left
                            // out of the list.
                            if (type == JReportType.EXTERNAL || type == JReportType.CARS_GROUPS )
                            {
                                mReportsList.add(jReport);
                            }
                        }
                    }

                    catch (Exception e)
                    {
                        // The exception reaches onProgressUpdate on the UI thread; if it is thrown
                        // inside the loop, reports added before it stay in the list.
                        publishProgress(e);
                    }

                    try
                    {
                        // Requested even when the first request failed; its reports are then
                        // the only ones listed.
                        List<JReportExtern> jReportsExtern = Api.getService().getJReportsExtern(token.getValue());
                        mReportsList.addAll(jReportsExtern);
                    }

                    catch (Exception e)
                    {
                        publishProgress(e);
                    }

                    return null;
                }

                @Override
                protected void onProgressUpdate(Exception... errors) {
                    // Only connection errors and missing HTTP responses get a toast; any other
                    // exception is only printed.
                    Exception ex = errors[0];
                    if (ex instanceof NoConnectionException) {
                        Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                    } else if (ex instanceof NoHttpResponseException) {
                        Toast.makeText(getActivity(), getString(R.string.server_is_not_available), Toast.LENGTH_LONG).show();
                    }

                    if (ex != null) {
                        ex.printStackTrace();
                    }
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Runs on the UI thread after both requests, even if both failed, in which
                    // case mReportsList is empty.
                    setReports();
                    dismissProgressDialog();
                }
            }.execute();
        }

    }
}
