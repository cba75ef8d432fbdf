/*
 * Shows one gauge's history for a period. onCreate sets up the layout and toolbar, and main() then
 * shows a cancelable loading dialog and fetches the history. getAndShowGaugeHistory picks the
 * speed or gauge request from the gauge's port, toasts and finishes when nothing comes back, and
 * otherwise chooses a change table or a PlotView. The show methods make exactly one of gaugesList
 * and chart visible and close the dialog. gauge, glonassId, tsFrom, tsTo and the no-events text
 * are read here and must hold values before they are used.
 */
package com.draralor.automap.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.adapters.ReportGaugesTableArrayAdapter;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.models.Gauge;
import com.draralor.automap.models.GaugeHistory;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.StoreManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import retrofit.RetrofitError;

/**
 * History of one gauge over the report period: on/off gauges as a table of changes, analog
 * gauges and the speed entry as a plot.
 */
public class ReportGaugesActivity extends BaseActivity {

    /**
     * Holds at most one PlotView, because showPlotHistory empties it first.
     */
    LinearLayout chart;
    ListView gaugesList;

    /**
     * Toast text used both when the request fails and when the period has no entries.
     */
    String no_events_during_this_period;

    /**
     * Passed straight to the speed request and used to look up the car's id in the Cars store.
     */
    Long glonassId;
    Long tsFrom;
    Long tsTo;
    Gauge gauge;

    /**
     * Null until the first showPreloader; each later call replaces it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here skips the layout and toolbar, so the title line below never runs in that
        // case.
        if (AutomapApplication.RECREATED_WITH_PROCESS) return;

        // Binds the views in the subclass, which then runs main().
        setContentView(R.layout.activity_report_gauges);
        setToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // gauge must already be set at this point, or getName() throws.
        setTitle(gauge.getName());
    }

    void main() {
        // The dialog goes up before the request, so it stays visible for the whole fetch.
        showPreloader();
        getAndShowGaugeHistory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the dialog whenever the screen pauses; it is not shown again on resume.
        dismissPreloader();
    }

    protected void showPreloader() {
        // Cancelling the loading dialog closes the screen, as in the report screen.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }

    protected void dismissPreloader() {
        // The null check covers a pause that comes before any dialog was made, as when onCreate
        // returned early.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    protected void finishActivity() {
        finish();
    }

    /**
     * Runs in the background. The speed entry the report screen adds by hand has no port, so its
     * history comes from the speed report.
     */
    protected void getAndShowGaugeHistory() {
        List<GaugeHistory> history = null;
        try {
            String token = TokenManager.getToken().getValue();
            // A gauge without a port is fetched from the speed report by glonassId. Otherwise the
            // Cars store must hold a car with this glonassId, because a missing car is not among
            // the exceptions caught below.
            if (gauge.getPort() == null) {
                history = Api.getService().getSpeedHistory(glonassId, tsFrom, tsTo, token);
            } else {
                Long carId = ((Cars) StoreManager.getInstance().getStore(Stores.CARS)).getCarByGlonassId(glonassId).getId();
                history = Api.getService().getGaugeHistory(carId, gauge.getPort(), gauge.getTypeId(), tsFrom, tsTo, token);
            }
        } catch (NoConnectionException | NoHttpResponseException | AccessDeniedException | ResourcesNotFoundedException | RetrofitError e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // Nothing to show, whether the request failed or the period is empty.
        if (history == null || history.isEmpty()) {
            // The toast is posted to the UI thread, while dismissing and finishing are called
            // directly from here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ReportGaugesActivity.this, no_events_during_this_period, Toast.LENGTH_LONG).show();
                }
            });
            dismissPreloader();
            finishActivity();
            return;
        }

        // Boolean.TRUE.equals treats a null analogToDin as false, so an analog gauge with no din
        // and a null flag is plotted.
        if (gauge.getDin() != null || Boolean.TRUE.equals(gauge.getAnalogToDin())) {
            showTableHistory(history);
        } else {
            showPlotHistory(history);
        }
    }

    protected void showTableHistory(List<GaugeHistory> history) {
        gaugesList.setAdapter(new ReportGaugesTableArrayAdapter(this, history));
        gaugesList.setVisibility(View.VISIBLE);
        chart.setVisibility(View.GONE);
        dismissPreloader();
    }

    protected void showPlotHistory(List<GaugeHistory> history) {
        chart.removeAllViews();
        chart.addView(new PlotView(this, history), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        chart.setVisibility(View.VISIBLE);
        gaugesList.setVisibility(View.GONE);
        dismissPreloader();
    }

    /**
     * Line of value over time, scaled to the view, with the value range on the left and the
     * period below.
     */
    private static class PlotView extends View {

        private final List<GaugeHistory> mHistory;
        private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();

        /**
         * Sizes scale with screen density; at density 2, for example, the stroke is 4 px and the
         * text 24 px.
         */
        PlotView(Context context, List<GaugeHistory> history) {
            super(context);
            mHistory = history;
            float density = context.getResources().getDisplayMetrics().density;
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeWidth(2 * density);
            mLinePaint.setColor(Color.rgb(33, 150, 243));
            mTextPaint.setColor(Color.DKGRAY);
            mTextPaint.setTextSize(12 * density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Assumes a non-empty history, which the empty check in getAndShowGaugeHistory
            // ensures. One pass finds the minimum and maximum of both time and value.
            long minT = mHistory.get(0).getDate();
            long maxT = minT;
            double minV = mHistory.get(0).getValue();
            double maxV = minV;
            for (GaugeHistory point : mHistory) {
                minT = Math.min(minT, point.getDate());
                maxT = Math.max(maxT, point.getDate());
                minV = Math.min(minV, point.getValue());
                maxV = Math.max(maxV, point.getValue());
            }
            // A single point or a constant value still needs a non-zero range.
            long spanT = Math.max(maxT - minT, 1);
            // With a single point, spanT is 1 ms and x equals left. With a constant value, spanV
            // is 1 and every y sits at the bottom of the plot.
            double spanV = maxV > minV ? maxV - minV : 1;

            float text = mTextPaint.getTextSize();
            // The left margin is the width of the maxV label plus one text size, the top margin
            // one text size, the bottom two text sizes for the dates, and the right one text size.
            float left = mTextPaint.measureText(String.valueOf(maxV)) + text;
            float top = text;
            float width = getWidth() - left - text;
            float height = getHeight() - top - 2 * text;

            // The Path field is reused on every draw, so it must be reset or old lines would pile
            // up.
            mPath.reset();
            for (int i = 0; i < mHistory.size(); i++) {
                GaugeHistory point = mHistory.get(i);
                // For example, with minT 0, maxT 1000, a point at 500, left 40 and width 200, x is
                // 140. With minV 0, maxV 10, a value of 10, top 12 and height 100, y is 12,
                // because higher values are drawn higher on a canvas whose y grows downward.
                float x = left + width * (point.getDate() - minT) / spanT;
                float y = top + height - (float) (height * (point.getValue() - minV) / spanV);
                if (i == 0) mPath.moveTo(x, y);
                else mPath.lineTo(x, y);
            }
            canvas.drawPath(mPath, mLinePaint);

            // Uses the default locale and time zone, and a new formatter is made on every draw.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm");
            // maxV is drawn at the top of the plot area and minV at its bottom. The start date
            // sits under the left edge and the end date is right-aligned.
            canvas.drawText(String.valueOf(maxV), 0, top + text / 2, mTextPaint);
            canvas.drawText(String.valueOf(minV), 0, top + height, mTextPaint);
            canvas.drawText(sdf.format(new Date(minT)), left, getHeight() - text / 2, mTextPaint);
            String end = sdf.format(new Date(maxT));
            canvas.drawText(end, getWidth() - mTextPaint.measureText(end), getHeight() - text / 2, mTextPaint);
        }
    }
}
