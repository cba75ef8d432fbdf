/*
 * Robolectric tests that sign in as demo, open a car's screen and tap Report. They then pick one
 * of its interval rows, which starts the report screen, and check that screen against the same
 * data fetched straight from the API: statistics, start, finish and no-signal markers on the
 * minimap, the sorted events tab, the history player, the gauges tab and each gauge's history
 * screen. Two more tests check the bounds each interval row puts in its intent and the periods
 * that have no data. intervals() must run first in each test, because it sets the shared main
 * field that tap() and Journey.follow() read. Some assertions also read the static
 * IntervalsReportsFragment.GRAPHICAL_REPORT, which is already filled once a row has been tapped.
 */
package com.draralor.automap;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.draralor.automap.activities.ReportActivity;
import com.draralor.automap.activities.ReportActivity_;
import com.draralor.automap.activities.ReportGaugesActivity_;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.CarFragment;
import com.draralor.automap.fragments.FragmentsCallbacks;
import com.draralor.automap.fragments.IntervalsReportsFragment;
import com.draralor.automap.models.CarHistory;
import com.draralor.automap.models.Gauge;
import com.draralor.automap.models.reports.NoSignalReport;
import com.draralor.automap.models.reports.ShortReport;
import com.draralor.automap.models.reports.SpeedTrack;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;
import com.draralor.automap.stores.StoreManager;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The car's interval report (J18) and gauge history (J19), from the car screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportJobsTest {

    /**
     * Main activity after the demo login; every test reassigns it through intervals() or report()
     * before tapping rows or following started activities.
     */
    private Activity main;

    /** Signs in as demo, opens the car screen as the bubble's More button does and taps Report. */
    private ListView intervals(long carId) {
        Robolectric.setupContentProvider(PicassoProvider.class); // Robolectric starts no providers
        main = Journey.login("demo", "demo");
        // Waits for the cars store before pushing CarFragment for carId, so the car screen is
        // built only once the store is ready.
        Journey.await(() -> StoreManager.getInstance().isStoreReady(Stores.CARS));
        ((FragmentsCallbacks) main).getNavigationHelper().setFragment(CarFragment.newInstance(carId), true);
        // Requires the Report button to exist and be shown, since a found but hidden view cannot
        // stand for the screen being ready to click.
        Journey.await(() -> main.findViewById(R.id.btnReport) != null && main.findViewById(R.id.btnReport).isShown());
        main.findViewById(R.id.btnReport).performClick();
        Journey.idle();
        // Returns the interval list. Its rows run, as the interval test shows, from last hour, 3
        // hours and 12 hours to today, 3 days and 7 days.
        return main.findViewById(R.id.timesList);
    }

    /**
     * Clicks the row, using it as both position and id, then waits for either a started activity
     * or a toast. It peeks without consuming, so callers either follow the intent or drop it with
     * getNextStartedActivity; it returns null when only a toast appeared.
     */
    private static Intent tap(Activity main, ListView list, int row) {
        list.performItemClick(list.getChildAt(row), row, row);
        Journey.await(() -> shadowOf(main).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return shadowOf(main).peekNextStartedActivity();
    }

    /**
     * Opens the report for the given car and interval row, then waits until the no-signal count
     * has been written, which the tests use as the sign that the report data is shown.
     */
    private Activity report(long carId, int row) {
        ListView times = intervals(carId);
        tap(main, times, row);
        Activity report = Journey.follow(main);
        Journey.await(() -> ((TextView) report.findViewById(R.id.noSignal)).getText().length() > 0);
        return report;
    }

    /**
     * A null info selects the car's own marker, whose related object is a CarReportInfo. Otherwise
     * it selects the event marker whose info text equals info. It returns the first matching
     * overlay, or null if none matches.
     */
    private static MarkerWrapper marker(Activity report, String info) {
        for (Overlay o : ((MapView) report.findViewById(R.id.miniMapView)).getOverlays()) {
            Object related = o instanceof MarkerWrapper ? ((MarkerWrapper) o).getRelatedObject() : null;
            if (info == null ? related instanceof ReportActivity.CarReportInfo
                    : related instanceof ReportActivity.ReportEvent && info.equals(((ReportActivity.ReportEvent) related).getInfo()))
                return (MarkerWrapper) o;
        }
        return null;
    }

    /**
     * Unboxes the Serializable extra as a Long, so a missing extra throws instead of yielding
     * zero.
     */
    private static long extra(Activity report, String name) {
        return (Long) report.getIntent().getSerializableExtra(name);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * GeoJSON stores [lon, lat] while GeoPoint takes latitude first, hence the swapped indices.
     */
    private static GeoPoint lonLat(JSONArray point) throws Exception {
        return new GeoPoint(point.getDouble(1), point.getDouble(0));
    }

    @Test
    public void reportShowsTrackStatisticsAndSortedEvents() throws Exception {
        // Car 4, row 1, which is the last-3-hours interval.
        Activity report = report(4L, 1);
        Screen.png(report, "report");
        long from = extra(report, "tsFrom"), to = extra(report, "tsTo");
        String token = TokenManager.getToken().getValue();
        SimpleDateFormat dt = new SimpleDateFormat("dd.MM HH:mm");
        // The title is the report label followed by both ends of the period in dd.MM HH:mm, joined
        // by " - ".
        assertEquals(report.getString(R.string.report) + dt.format(from) + " - " + dt.format(to), report.getTitle().toString());

        // 100004 is the glonass id for car 4, just as car 1 carries 100001 in the interval test;
        // the same period and token are reused so the API answers match the screen.
        ShortReport stats = Api.getService().getShortReport(100004L, from, to, token);
        // Each statistic must appear as its plain string concatenation, with no unit or rounding
        // added.
        assertEquals(Arrays.asList(stats.getLength() + "", stats.getFuel() + "", stats.getGlonassAvg() + "", stats.getGpsAvg() + "", stats.getMotorHours() + ""),
                Arrays.asList(text(report, R.id.length), text(report, R.id.fuel), text(report, R.id.glonass), text(report, R.id.gps), text(report, R.id.motoHours)));
        List<NoSignalReport> lost = Api.getService().getNosignalReport(100004L, from, to, token);
        // The no-signal field holds the number of lost-signal periods, not their total length.
        assertEquals(lost.size() + "", text(report, R.id.noSignal));

        // the track's GeoJSON [lon, lat]: start marker on the first point, finish on the last one
        List<SpeedTrack> tracks = IntervalsReportsFragment.GRAPHICAL_REPORT.getSpeedTracks();
        // The first track's first coordinate should carry the start marker, and the last track's
        // last coordinate the finish marker.
        JSONArray first = new JSONObject(tracks.get(0).getLine()).getJSONArray("coordinates");
        JSONArray last = new JSONObject(tracks.get(tracks.size() - 1).getLine()).getJSONArray("coordinates");
        assertEquals(lonLat(first.getJSONArray(0)), marker(report, report.getString(R.string.track_begin)).getPosition());
        assertEquals(lonLat(last.getJSONArray(last.length() - 1)), marker(report, report.getString(R.string.track_end)).getPosition());
        // the no-signal line runs from where the signal was lost to where it came back
        MarkerWrapper regained = marker(report, report.getString(R.string.regained_signal));
        NoSignalReport gap = null;
        for (NoSignalReport r : lost)
            if (((ReportActivity.ReportEvent) regained.getRelatedObject()).getDate() == r.getDate() + r.getDuration()) gap = r;
        // The regained marker sits on the second coordinate of that gap's line, again swapped from
        // [lon, lat].
        assertEquals(new GeoPoint(gap.getLine().getCoordinates().get(1).get(1), gap.getLine().getCoordinates().get(1).get(0)), regained.getPosition());
        MapView map = report.findViewById(R.id.miniMapView);
        assertTrue(map.getZoomLevel() > 10); // fitted to the track's extent

        TabHost tabs = report.findViewById(android.R.id.tabhost);
        // Tab 1 is the events tab.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        Journey.idle();
        Screen.png(report, "report-events");
        assertTrue(Screen.texts(report).contains(report.getString(R.string.signal_loss_for, "00:06:40")));
        ListView events = report.findViewById(R.id.eventsList);
        Adapter rows = events.getAdapter();
        // Each row's date must be no earlier than the previous row's, so equal timestamps are
        // allowed.
        for (int i = 1; i < rows.getCount(); i++)
            assertTrue(date(rows.getItem(i - 1)) <= date(rows.getItem(i)));
        // Tapping an event row should switch back to the Manage tab, zoom to 15, center on the
        // event and open its info window.
        events.performItemClick(events.getChildAt(2), 2, 2);
        Journey.idle();
        MarkerWrapper tapped = (MarkerWrapper) rows.getItem(2);
        assertEquals("Manage", tabs.getCurrentTabTag());
        assertEquals(15, map.getZoomLevel());
        // A 1e-4 degree tolerance absorbs rounding in the map's center.
        assertEquals(tapped.getPosition().getLatitude(), map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(tapped.getPosition().getLongitude(), map.getMapCenter().getLongitude(), 1e-4);
        assertTrue(tapped.getInfoWindow().isOpen());
    }

    @Test
    public void eventsTabOpenedBeforeTheEventsArriveShowsThemWhenOpenedAgain() {
        // Car 4, row 1 again, but the report is built by hand so the events tab can be opened
        // before the events are loaded.
        ListView times = intervals(4L);
        Intent period = tap(main, times, 1);
        // Consumes the started intent so that it is not also launched; the controller below builds
        // the activity from it instead.
        shadowOf(main).getNextStartedActivity();
        ActivityController<ReportActivity_> screen = Robolectric.buildActivity(ReportActivity_.class, period).create();
        Activity report = screen.get();
        TabHost tabs = report.findViewById(android.R.id.tabhost);
        // The tab is clicked between create and start, so the list has no rows yet.
        tabs.getTabWidget().getChildTabViewAt(1).performClick(); // no event drawn yet
        screen.start().postCreate(null).resume().visible();
        // The regained-signal marker appearing shows that the events have arrived.
        Journey.await(() -> marker(report, report.getString(R.string.regained_signal)) != null);
        tabs.setCurrentTab(0);
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        assertEquals(View.VISIBLE, report.findViewById(R.id.eventsList).getVisibility());
    }

    /**
     * Reads an event's date from the marker held in an events-list row.
     */
    private static long date(Object marker) {
        return ((ReportActivity.ReportEvent) ((MarkerWrapper) marker).getRelatedObject()).getDate();
    }

    @Test
    public void playerStepsTheCarAlongItsHistory() throws Exception {
        // Car 1, row 0, the last hour.
        Activity report = report(1L, 0);
        List<CarHistory> history = new ArrayList<>();
        // Retries the history fetch until it succeeds; addAll runs only after a call returns, so
        // failed attempts add no partial entries.
        Journey.await(() -> {
            try {
                history.addAll(Api.getService().getCarHistory(100001L, extra(report, "tsFrom"), extra(report, "tsTo"),
                        TokenManager.getToken().getValue()));
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        SeekBar seek = report.findViewById(R.id.seekBar);

        report.findViewById(R.id.btnPlay).performClick();
        // the marker is added in the background, the Stop label after it on the main thread
        Journey.await(() -> marker(report, null) != null && report.getString(R.string.stop).equals(text(report, R.id.btnPlay)));
        assertEquals(report.getString(R.string.stop), text(report, R.id.btnPlay));
        // Playback starts on the first history entry.
        assertEquals(history.get(0).getData(), at(report));
        Screen.png(report, "report-player");
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals("one entry each 3 s at x1", history.get(1).getData(), at(report));

        ((android.view.ViewGroup) report.findViewById(R.id.multiButton)).getChildAt(1).performClick(); // x3
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(history.get(2).getData(), at(report));

        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        seek.setProgress(50);
        drag.onStopTrackingTouch(seek);
        Journey.idle();
        // Progress is a percentage of the history. For example, with 120 entries, 50 * (120 /
        // 100f) = 60, so entry 60 is expected.
        assertEquals(history.get((int) (50 * (history.size() / 100f))).getData(), at(report));

        report.findViewById(R.id.btnToStart).performClick();
        Journey.idle();
        assertEquals(history.get(0).getData(), at(report));
        // Going back to the start also resets the seek bar to 0.
        assertEquals(0, seek.getProgress());

        // At x3 each entry takes 1 s, so size seconds is enough to pass the last entry; the label
        // then returns to Play and the car marker is removed.
        ShadowLooper.idleMainLooper(1000L * history.size(), TimeUnit.MILLISECONDS); // to the end at x3
        assertEquals(report.getString(R.string.play_label), text(report, R.id.btnPlay));
        assertNull(marker(report, null));

        // played again, the car sets off from the start once more
        report.findViewById(R.id.btnPlay).performClick();
        Journey.await(() -> marker(report, null) != null && report.getString(R.string.stop).equals(text(report, R.id.btnPlay)));
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        // After 3 s of the new run the car is on the second entry, the same step as in the first
        // run at x1.
        assertEquals(history.get(1).getData(), at(report));
    }

    @Test
    public void playWithoutHistorySaysSoAndCanBePressedAgain() {
        // Car 3, row 2, the 12-hour interval, taken only to obtain a valid intent.
        ListView times = intervals(3L);
        Intent twelveHours = tap(main, times, 2);
        shadowOf(main).getNextStartedActivity();
        // the same screen over the last hour, when the tracker was off: no history to play
        long now = System.currentTimeMillis();
        // Long.valueOf keeps both extras serialized as Long, which the report reads through the
        // same cast as extra().
        main.startActivity(new Intent(twelveHours).putExtra("tsFrom", Long.valueOf(now - 3600000)).putExtra("tsTo", Long.valueOf(now)));
        Activity report = Journey.follow(main);
        // Pressed twice to show that the first refusal leaves the button usable and no dialog left
        // showing.
        for (int press = 0; press < 2; press++) {
            ShadowToast.reset();
            report.findViewById(R.id.btnPlay).performClick();
            assertTrue(Journey.await(() -> ShadowToast.getLatestToast() != null));
            assertEquals(report.getString(R.string.no_events_during_this_period), ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        report.findViewById(R.id.btnToStart).performClick(); // the player is closed: nothing to go back to
        Journey.idle();
        assertNull(marker(report, null));
    }

    /**
     * Data value of the history entry the car marker currently stands on; it throws if the marker
     * is absent.
     */
    private static Long at(Activity report) {
        return ((ReportActivity.CarReportInfo) marker(report, null).getRelatedObject()).getCarHistory().getData();
    }

    @Test
    public void gaugeRowsOpenTheirHistory() throws Exception {
        // Car 1, row 1, over the last 3 hours.
        Activity report = report(1L, 1);
        TabHost tabs = report.findViewById(android.R.id.tabhost);
        // Tab 2 lists the gauges.
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        ListView gauges = report.findViewById(R.id.gaugesList);
        Journey.await(() -> gauges.getChildCount() == 3);
        Screen.png(report, "report-gauges");
        // Entries 4 to 6 of the screen's texts are the three gauge names, in row order.
        assertEquals(Arrays.asList(report.getString(R.string.speed_label), "Fuel level", "Ignition"), Screen.texts(report).subList(4, 7));

        for (int row = 0; row < 3; row++) {
            gauges.performItemClick(gauges.getChildAt(row), row, row);
            Activity history = Journey.follow(report);
            View chart = history.findViewById(R.id.chart);
            ListView table = history.findViewById(R.id.gaugesList);
            // A gauge history is done loading either when the chart is hidden and the table has
            // rows, or when the chart has a child view.
            Journey.await(() -> chart.getVisibility() == View.GONE && table.getChildCount() > 0
                    || ((android.view.ViewGroup) chart).getChildCount() > 0);
            Screen.png(history, "gauge-history-" + row);
            // Each history screen is titled with the name of the Gauge held as the row's tag.
            assertEquals(((Gauge) gauges.getChildAt(row).getTag()).getName(), history.getTitle());
            // speed and the fuel level are plotted, the ignition's changes listed
            assertEquals(row < 2, ((android.view.ViewGroup) chart).getChildCount() == 1);
            // Only the ignition row, row 2, shows a filled table instead of a chart.
            assertEquals(row == 2, table.getVisibility() == View.VISIBLE && table.getChildCount() > 0);
        }

        // opening the tab again loads the gauges again; cancelling that loading closes the report
        tabs.setCurrentTab(0);
        // Remembers the last dialog, so the loop can tell when a new one opens.
        Dialog before = ShadowDialog.getLatestDialog();
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == before; i++)
            shadowOf(Looper.getMainLooper()).runOneTask(); // up to the dialog, not to the loaded list
        // The new loading dialog is caught while it is still showing.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        loading.cancel();
        Journey.idle();
        // Cancelling the gauges' loading finishes the whole report activity, not only the dialog.
        assertTrue(report.isFinishing());
    }

    @Test
    public void intervalsEndNowAndDayIntervalsStartAtMidnight() throws Exception {
        // Car 1, whose tracker has data in every interval.
        ListView times = intervals(1L);
        Screen.png(main, "intervals");
        // The rows are labelled in Russian, from the last hour to the last 7 days.
        assertTrue(Screen.texts(main).containsAll(Arrays.asList("За последний 1 час", "За последние 3 часа",
                "За последние 12 часа", "За сегодня", "За последние 3 дня", "За последние 7 дня")));
        long[] hoursAgo = {1, 3, 12};
        int[] daysAgo = {0, 3, 7};
        for (int row = 0; row < 6; row++) {
            // Taken before the tap, so tsTo must fall between this moment and the time after the
            // tap.
            long before = System.currentTimeMillis();
            Intent started = tap(main, times, row);
            shadowOf(main).getNextStartedActivity();
            long from = (Long) started.getSerializableExtra("tsFrom"), to = (Long) started.getSerializableExtra("tsTo");
            assertTrue(to >= before && to <= System.currentTimeMillis());
            if (row < 3) {
                // Hour rows span exactly that many hours; for example, row 1 gives 3 * 3600000 =
                // 10800000 ms.
                assertEquals(hoursAgo[row] * 3600000, to - from);
            } else {
                // Day rows start at local midnight, daysAgo days before tsTo; row 3, today, uses 0
                // days.
                Calendar midnight = Calendar.getInstance();
                midnight.setTimeInMillis(to);
                midnight.add(Calendar.DAY_OF_MONTH, -daysAgo[row - 3]);
                midnight.set(Calendar.HOUR_OF_DAY, 0);
                midnight.set(Calendar.MINUTE, 0);
                midnight.set(Calendar.SECOND, 0);
                midnight.set(Calendar.MILLISECOND, 0);
                assertEquals(midnight.getTimeInMillis(), from);
            }
            assertEquals(ReportActivity_.class.getName(), started.getComponent().getClassName());
            assertEquals(100001L, started.getSerializableExtra("glonassId"));
            // The three tab labels travel as intent extras under their resource names.
            assertEquals(Arrays.asList(main.getString(R.string.car_tab_manage), main.getString(R.string.car_tab_event), main.getString(R.string.car_tab_gauges)),
                    Arrays.asList(started.getStringExtra("car_tab_manage"), started.getStringExtra("car_tab_event"), started.getStringExtra("car_tab_gauges")));
            // Each tap leaves the static report with at least one speed track.
            assertFalse(IntervalsReportsFragment.GRAPHICAL_REPORT.getSpeedTracks().isEmpty());
        }
    }

    @Test
    public void periodWithoutTrackShowsNoDataInsteadOfReport() {
        ListView times = intervals(3L); // its tracker stopped before the last hour
        // Null means only a toast appeared and no activity was started.
        assertNull(tap(main, times, 0));
        assertEquals(main.getString(R.string.no_events_during_this_period), ShadowToast.getTextOfLatestToast());

        // the gauge screen, given such a period, says so and closes
        ShadowToast.reset();
        // A gauge built in place; the gauge screen needs only the fields set here to request its
        // history.
        Gauge ignition = new Gauge();
        ignition.setName("Ignition");
        ignition.setPort(2);
        ignition.setTypeId(2L);
        long now = System.currentTimeMillis();
        // Opens the gauge screen for glonass id 100003 over the last hour, the same empty period
        // as above.
        ReportGaugesActivity_.intent(main).glonassId(100003L).tsFrom(now - 3600000).tsTo(now).gauge(ignition).start();
        Activity history = Journey.follow(main);
        // The screen finishes itself once it finds no data, after showing the same toast.
        Journey.await(history::isFinishing);
        assertEquals(main.getString(R.string.no_events_during_this_period), ShadowToast.getTextOfLatestToast());
    }
}
