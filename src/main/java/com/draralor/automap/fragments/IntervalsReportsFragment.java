/*
 * Fills the list from the Intervals enum and turns a tapped interval into a millisecond range that
 * ends now. It then fetches the car's graphical report off the UI thread. If the report has a
 * speed track, it is stored in GRAPHICAL_REPORT and ReportActivity is started with the range, the
 * car id and the tab titles; an error or an empty track shows a toast instead. getInstance builds
 * the IntervalsReportsFragment_ subclass and sets the car id that every request uses.
 */
package com.draralor.automap.fragments;

import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.activities.ReportActivity_;
import com.draralor.automap.adapters.ReportsArrayAdapter;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.models.reports.GraphicalReport;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Lists report periods for one car. Picking one loads the car's graphical report for that period
 * and opens the report screen, which reads it from GRAPHICAL_REPORT.
 */
public class IntervalsReportsFragment extends BaseFragment {

    /**
     * The last loaded graphical report, handed to ReportActivity this way because of its size.
     */
    public static GraphicalReport GRAPHICAL_REPORT;

    ListView timesList;

    /**
     * This is set only by getInstance and is sent with each report request.
     */
    private Long mGlonassId;

    public static IntervalsReportsFragment getInstance(Long glonassId) {
        IntervalsReportsFragment fragment = new IntervalsReportsFragment_();
        fragment.mGlonassId = glonassId;
        return fragment;
    }

    void main() {
        mTitle = getString(R.string.reports);
        showTitle();

        // Rows follow the enum's declaration order, so LAST_HOUR comes first.
        timesList.setAdapter(new ReportsArrayAdapter(getActivity(), Arrays.asList(Intervals.values())));
        timesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The interval comes from the row's tag, not from the position.
                Intervals interval = (Intervals) view.getTag();
                long tsTo = System.currentTimeMillis();
                // For example, LAST_3_HOURS tapped at 15:20 gives a tsFrom of 12:20. LAST_DAY
                // subtracts 0, so tsFrom is now, and startOfDay then moves it to today's 00:00.
                long tsFrom = tsTo - interval.getTimeAgo();
                if (interval.getToMidnight()) {
                    tsFrom = startOfDay(tsFrom);
                }
                loadReport(tsFrom, tsTo);
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once detached, the fragment is handed to the application's ref watcher, which can then
        // report it if it stays reachable.
        AutomapApplication.getRefWatcher(getActivity()).watch(this);
    }

    /**
     * Calendar.getInstance uses the device's default time zone, so this is local midnight. For
     * LAST_3_DAYS at 09:00, the start goes back 72 hours and then to 00:00 of that day.
     */
    private static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private void loadReport(final Long tsFrom, final Long tsTo) {
        new AsyncTask<Void, Void, GraphicalReport>() {
            // doInBackground keeps the failure here and onPostExecute reports it, because toasts
            // must be shown on the UI thread.
            private Exception mException;

            @Override
            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected GraphicalReport doInBackground(Void... params) {
                try {
                    return Api.getService().getGraphicalReport(mGlonassId, tsFrom, tsTo, TokenManager.getToken().getValue());
                } catch (Exception e) {
                    mException = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(GraphicalReport report) {
                // The dialog is dismissed first, so it closes on every outcome, including failures
                // and a screen that is already gone.
                dismissProgressDialog();
                // The user may have left the screen while the report was loading.
                if (getActivity() == null) return;

                if (mException != null) {
                    mException.printStackTrace();
                    // Only these two exception types show a toast; any other failure is just
                    // printed.
                    if (mException instanceof NoConnectionException)
                        Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                    else if (mException instanceof NoHttpResponseException)
                        Toast.makeText(getActivity(), getString(R.string.server_is_not_available), Toast.LENGTH_LONG).show();
                    return;
                }
                // The report screen puts markers on the first and last track point, so it needs a
                // track.
                if (report.getSpeedTracks() == null || report.getSpeedTracks().isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.no_events_during_this_period), Toast.LENGTH_LONG).show();
                    return;
                }

                // The report is stored just before the activity starts, so the report screen reads
                // the report from this request.
                GRAPHICAL_REPORT = report;
                ReportActivity_.intent(getActivity())
                        .tsFrom(tsFrom)
                        .tsTo(tsTo)
                        .glonassId(mGlonassId)
                        .car_tab_manage(getString(R.string.car_tab_manage))
                        .car_tab_event(getString(R.string.car_tab_event))
                        .car_tab_gauges(getString(R.string.car_tab_gauges))
                        .start();
            }
        }.execute();
    }

    /**
     * Report periods: hour periods end now; day periods start at midnight, LAST_DAY at today's.
     */
    public enum Intervals {
        /**
         * 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
         */
        LAST_HOUR(60 * 60 * 1000L, false),
        LAST_3_HOURS(3 * 60 * 60 * 1000L, false),
        LAST_12_HOURS(12 * 60 * 60 * 1000L, false),
        LAST_DAY(0, true),
        LAST_3_DAYS(3 * 24 * 60 * 60 * 1000L, true),
        /**
         * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which is one week. The L suffix keeps these
         * products in long arithmetic.
         */
        LAST_WEEK(7 * 24 * 60 * 60 * 1000L, true);

        private final long timeAgo;
        private final boolean toMidnight;

        Intervals(long timeAgo, boolean toMidnight) {
            this.timeAgo = timeAgo;
            this.toMidnight = toMidnight;
        }

        /**
         * In milliseconds.
         */
        public long getTimeAgo() {
            return timeAgo;
        }

        public boolean getToMidnight() {
            return toMidnight;
        }
    }
}
