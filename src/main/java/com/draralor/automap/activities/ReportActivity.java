/*
 * Shows one car's trip report for the period tsFrom to tsTo. The screen has a map with the driven
 * track, start and finish markers, and markers for signal gaps, parkings, zone crossings and gauge
 * events, plus a statistics bar, an events tab and a gauges tab. main() runs after the views are
 * bound and starts six report loaders on a thread pool. Each loader gets its data (the track from
 * IntervalsReportsFragment.GRAPHICAL_REPORT, the rest from Api) and passes it to @UiThread methods
 * that add overlays to miniMapView and append to the shared markerEvents list read by the events
 * tab. A track player fetches the car's position history once, caches it in carHistory and moves a
 * car marker along it with a Handler timer, kept in step with the seek bar. onPause stops the
 * timer and shuts the pool, and onDestroy cancels the serial background tasks.
 */
package com.draralor.automap.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.adapters.ReportEventsArrayAdapter;
import com.draralor.automap.adapters.ReportGaugesArrayAdapter;
import com.draralor.automap.enums.CarIconState;
import com.draralor.automap.enums.CarIconType;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.fragments.IntervalsReportsFragment;
import com.draralor.automap.models.CarHistory;
import com.draralor.automap.models.Gauge;
import com.draralor.automap.models.Token;
import com.draralor.automap.models.reports.GaugeReport;
import com.draralor.automap.models.reports.GraphicalReport;
import com.draralor.automap.models.reports.NoSignalReport;
import com.draralor.automap.models.reports.ParkingReport;
import com.draralor.automap.models.reports.ShortReport;
import com.draralor.automap.models.reports.SpeedTrack;
import com.draralor.automap.models.reports.ZonesReport;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.EventType;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.osmdroid.CarReportInfoWindow;
import com.draralor.automap.osmdroid.CarReportWindow;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;
import com.draralor.automap.osmdroid.MapHelper;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.EventsTypes;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.IconUtils;

import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.Trace;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.BackgroundExecutor;
import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.honorato.multistatetogglebutton.ToggleButton;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;

import retrofit.RetrofitError;

@EActivity
public class ReportActivity extends BaseActivity {
    private static final String LOG_TAG = "ReportActivity";
    /**
     * Tags naming the three tabs; onTabChanged compares against them to decide what to load.
     */
    private static String sTabManageTag = "Manage";
    private static String sTabEventsTag = "Events";
    private static String sTabGaugesTag = "Gauges";
    /**
     * Created along with the activity on the main thread, so runnableCarMover runs there and may
     * touch views directly.
     */
    private Handler handler = new Handler();
    /**
     * A single path holding every point of every speed track, in the order they were read.
     */
    private PathOverlay mPathOverlay;
    /**
     * The player's moving car; null until addCarMarker runs, and replaced on each new activation.
     */
    private MarkerWrapper carMarker;
    /**
     * Every event marker (zone, parking, signal lost, signal regained, gauge event) is appended
     * here when it is created, and the events tab sorts and lists it. Start and finish markers are
     * not added.
     */
    private List<MarkerWrapper> markerEvents = new ArrayList<>();
    /**
     * The last dialog opened by showPreloader; dismissPreloader closes only this one.
     */
    private ProgressDialog progressDialog;
    private Car car;
    /**
     * First point of the first track and last point of the last track, set by addTrack and read by
     * the start and finish markers.
     */
    private GeoPoint startPoint;
    private GeoPoint endPoint;
    /**
     * Pool for the report loaders, created on first use and recreated by loadReport after onPause
     * has shut it down.
     */
    private ExecutorService mExecutorService;

    /**
     * Becomes true once the history has loaded and showStateActive has shown the player; btnPlay's
     * toggle and onResume read it.
     */
    private boolean mTrackPlayedMode = false;

    // player speed multiplier, selected by the speed widget
    private int showSpeed = 1;

    // top bar elements
    @ViewById
    TextView length;
    @ViewById
    TextView fuel;
    @ViewById
    TextView glonass;
    @ViewById
    TextView gps;
    @ViewById
    TextView motoHours;
    @ViewById
    TextView noSignal;

    @ViewById
    TableRow motoHoursRow;

    @ViewById
    MapView miniMapView;

    @ViewById
    LinearLayout trackPlayLayout;

    // Play buttons
    @ViewById
    Button btnPlay;

    @ViewById
    MultiStateToggleButton multiButton;

    // seek
    @ViewById
    SeekBar seekBar;

    @ViewById
    ScrollView scrollView;

    // top bar panel
    @ViewById
    LinearLayout statisticTable;

    // events from server
    @ViewById
    ListView eventsList;

    // gauges from server
    @ViewById
    ListView gaugesList;

    /**
     * Report period bounds in epoch milliseconds, passed to each report request and to the gauge
     * screen.
     */
    @Extra
    Long tsFrom;
    @Extra
    Long tsTo;
    /**
     * Identifies the car in report requests and in the car store lookup.
     */
    @Extra
    Long glonassId;

    /**
     * Labels for the gauges, manage and events tab indicators.
     */
    @Extra
    String car_tab_gauges;
    @Extra
    String car_tab_manage;
    @Extra
    String car_tab_event;

    /**
     * Player tick that moves the car one history step forward while the index is below
     * carHistory.size(), then reposts itself after 3000 / showSpeed ms, e.g. 1000 ms at speed 3.
     * It keeps reposting after the end until stopTask removes it. Reaching index size drives the
     * seek bar to 100, and the seek listener then turns the player off.
     */
    private Runnable runnableCarMover = new Runnable() {
        @Override
        public void run() {
            if (currentCarPositionIndex < carHistory.size()) {
                updateCarPosition(++currentCarPositionIndex);
            }

            handler.postDelayed(this, 3000 / showSpeed);   // set time here to refresh car position

        }
    };

    /**
     * Set by activateTrackPlayedMode and cleared by deactivateTrackPlayedMode or an empty history;
     * btnToStart acts only while it is true.
     */
    private boolean trackPlayedMode = false;
    /**
     * Index into carHistory of the shown position; it can equal size() once playback reaches the
     * end.
     */
    private int currentCarPositionIndex = 0;
    /**
     * True while the user drags the seek bar. It stops updateCarPosition from moving the bar under
     * the finger and lets progress changes move the car.
     */
    private boolean touching;
    /**
     * Position history for the player, fetched once per activity and reused while it is not empty.
     */
    private List<CarHistory> carHistory;
    /**
     * Wall-clock times: loadReports sets start when loading begins, and each report loader raises
     * end to the moment it finished.
     */
    private long start = 0;
    private long end = 0;
    /**
     * Info window shared by every report marker; loadReports builds it before any loader runs.
     */
    private CarReportWindow mInfoWindow;
    /**
     * Set on the background threads by getGauges and getCarHistoryAndShowMarker before it is used.
     */
    private Cars carStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the process was recreated, the activity returns before setting a layout. Without
        // the graphical report left by IntervalsReportsFragment, it closes, because both the track
        // and the start and finish markers are built from that report.
        if (AutomapApplication.RECREATED_WITH_PROCESS) {
            return;
        }

        if (IntervalsReportsFragment.GRAPHICAL_REPORT == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_report);
        setToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Trace
    @AfterViews
    public void main() {
        // Runs after view injection and repeats the onCreate guards. It then builds the screen in
        // order: title, tabs, hidden player, map source, speed widget and finally report loading,
        // which needs the map already configured.
        if (AutomapApplication.RECREATED_WITH_PROCESS) {
            return;
        }

        if (IntervalsReportsFragment.GRAPHICAL_REPORT == null) {
            finish();
            return;
        }

        setTitle(prepareTitle());

        setTabs();

        hidePlayer();

        setMapPrefs();

        setSpeedWidget();

        loadReports();

    }

    private String prepareTitle() {
        // The title is the report label followed by both bounds as day.month hour:minute.
        SimpleDateFormat dt = new SimpleDateFormat("dd.MM HH:mm");
        Date date1 = new Date(tsFrom);
        Date date2 = new Date(tsTo);
        return getString(R.string.report) + dt.format(date1) + " - " + dt.format(date2);
    }

    /*
     * Player hide by default
     */
    private void hidePlayer() {

        // trackPlayLayout has height 0 until it is laid out, and slideToTop shifts by that height,
        // so the slide waits for the first global layout. The listener then removes itself so
        // later layouts do not slide the bar again. Below Jelly Bean only the older removal method
        // exists.
        trackPlayLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                slideToTop();
                ViewTreeObserver obs = trackPlayLayout.getViewTreeObserver();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeGlobalOnLayoutListener(this);
                } else {
                    obs.removeOnGlobalLayoutListener(this);
                }

            }
        });
    }

    /**
     * Tab selector method
     */
    private void setTabs() {

        TabHost host = findViewById(android.R.id.tabhost);

        // Tab setup is skipped when the layout has no tab host.
        if (host != null) {
            // A TabHost found by id needs setup() before any addTab call.
            host.setup();
            //Tab 1
            TabHost.TabSpec spec = host.newTabSpec(sTabManageTag);
            spec.setIndicator(car_tab_manage);
            spec.setContent(R.id.tab1);
            host.addTab(spec);

            //Tab 2
            spec = host.newTabSpec(sTabEventsTag);
            spec.setIndicator(car_tab_event);
            spec.setContent(R.id.tab2);
            host.addTab(spec);

            //Tab 3
            spec = host.newTabSpec(sTabGaugesTag);
            spec.setIndicator(car_tab_gauges);
            spec.setContent(R.id.tab3);
            host.addTab(spec);

            host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    // The events list is rebuilt on every visit because the loaders keep adding
                    // markers; when there are none yet, the list is hidden.
                    if (tabId.equals(sTabEventsTag)) {
                        if (markerEvents == null || markerEvents.size() == 0) {
                            eventsList.setVisibility(View.GONE);
                        } else {
                            // Sorts in place by ReportEvent date, oldest first, so the shared list
                            // itself changes order.
                            sortEventList(markerEvents);
                            eventsList.setVisibility(View.VISIBLE);

                            ReportEventsArrayAdapter adapter = new ReportEventsArrayAdapter(ReportActivity.this, markerEvents);
                            eventsList.setAdapter(adapter);
                            eventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    host.setCurrentTabByTag(sTabManageTag);
                                    // The row's tag is read back as the MarkerWrapper of that row.
                                    // A click switches back to the map tab, zooms to 15, centres
                                    // on the marker and opens its bubble.
                                    MarkerWrapper marker = (MarkerWrapper) view.getTag();
                                    miniMapView.getController().setZoom(15);
                                    miniMapView.getController().setCenter(marker.getPosition());
                                    marker.showInfoWindow();
                                }
                            });
                        }
                    } else if (tabId.equals(sTabGaugesTag)) {
                        // Each visit to the gauges tab fetches the list again in the background
                        // behind a preloader, which createGaugesList closes.
                        showPreloader();
                        getGauges();
                    }
                }
            });

            TabWidget widget = host.getTabWidget();
            // Removes the default padding from each tab indicator.
            for (int i = 0; i < widget.getChildCount(); i++) {
                ViewGroup vg = (ViewGroup) widget.getChildAt(i);
                vg.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Runs on the serial "gaugesThread" queue, so repeated tab visits fetch one after another, and
     * onDestroy can cancel them by that id.
     */
    @Background(serial = "gaugesThread")
    public void getGauges() {
        carStore = (Cars) StoreManager.getInstance().getStore(Stores.CARS);
        Token token = TokenManager.getToken();

        List<Gauge> gauges = new ArrayList<>();

        // add speedmeter manually
        Gauge speed = new Gauge();
        // The first entry is a local speed gauge with only its name set. It is present even when
        // the request fails.
        speed.setName(getString(R.string.speed_label));
        gauges.add(speed);

        try {
            // Each of the four listed failures is logged, and the list continues with just the
            // speed entry.
            gauges.addAll(Api.getService().getCarGauges(carStore.getCarByGlonassId(glonassId).getId(), token.getValue(), Locale.getDefault().getLanguage()));
        } catch (NoConnectionException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (NoHttpResponseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (AccessDeniedException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (ResourcesNotFoundedException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // Reached after success or any of the four listed failures, so the preloader opened by the
        // tab change gets closed.
        createGaugesList(gauges);
    }

    @UiThread
    public void createGaugesList(List<Gauge> gauges) {
        ReportGaugesArrayAdapter adapter = new ReportGaugesArrayAdapter(ReportActivity.this, gauges);
        gaugesList.setAdapter(adapter);
        gaugesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row's tag is read back as the Gauge of that row, and a click opens the
                // detail screen for it.
                Gauge gauge = (Gauge) view.getTag();
                showGaugeInfo(gauge);
            }
        });

        // hide preloader
        dismissPreloader();
    }

    private void showGaugeInfo(Gauge gauge) {
        // Passes the car, the period and the chosen gauge to the gauge report screen as extras.
        ReportGaugesActivity_.intent(ReportActivity.this)
                .extra("glonassId", glonassId)
                .extra("tsFrom", tsFrom)
                .extra("tsTo", tsTo)
                .extra("gauge", gauge)
                .start();
    }

    /**
     * Method transform mills to duration design
     *
     * @param durationInMilliseconds time in milliseconds
     * @return timeline design
     */
    private String getDurationBreakdown(long durationInMilliseconds) {
        // Negative input throws; zero gives 00:00:00.
        if (durationInMilliseconds < 0) {
            throw new IllegalArgumentException("Duration must be greater than zero!");
        }

        long milliseconds = durationInMilliseconds;
        // Takes off whole days, hours, minutes and seconds in turn and drops the leftover
        // milliseconds. Example: 90061000 ms is 1 day, 1 h, 1 min and 1 s, printed as 1 01:01:01;
        // 5000 ms prints as 00:00:05.
        long days = TimeUnit.MILLISECONDS.toDays(milliseconds);
        milliseconds -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
        milliseconds -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        milliseconds -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);

        StringBuilder sb = new StringBuilder(64);
        // Days appear only when non-zero, followed by a space. Each time field is zero-padded to
        // two digits.
        if (days != 0) {
            sb.append(days);
            sb.append(" ");
        }

        if (hours < 10) {
            sb.append("0");
        }
        sb.append(hours);
        sb.append(":");

        if (minutes < 10) {
            sb.append("0");
        }
        sb.append(minutes);
        sb.append(":");

        if (seconds < 10) {
            sb.append("0");
        }
        sb.append(seconds);

        return sb.toString();
    }

    /**
     * Sort method for report events
     *
     * @param events
     */
    private void sortEventList(List<MarkerWrapper> events) {
        // Each element must carry a ReportEvent as its related object. Every marker put into
        // markerEvents by this class does.
        if (events.size() > 0) {
            Collections.sort(events, new Comparator<MarkerWrapper>() {
                @Override
                public int compare(MarkerWrapper lhs, MarkerWrapper rhs) {
                    return ((ReportEvent) lhs.getRelatedObject()).getDate().compareTo(((ReportEvent) rhs.getRelatedObject()).getDate());
                }
            });
        }
    }

    /**
     * Map settings method
     */
    private void setMapPrefs() {
        // Tiles are 512-pixel PNGs served for zoom levels 1 to 18 from a single base URL.
        org.osmdroid.tileprovider.tilesource.ITileSource tileSource = new XYTileSource("Geo4Me2x",
                1, 18, 512, ".png",
                new String[]{"https://basemap.geo4.me/worldmap2x/"});
        miniMapView.setTileSource(tileSource);
        miniMapView.getTileProvider().setUseDataConnection(true);
        miniMapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // fixed for disable hardware accelerated

        miniMapView.setMultiTouchControls(true);
        // Zooming out stops at level 3.
        miniMapView.setMinZoomLevel(3);
    }

    /**
     * Set speed widget param method
     */
    private void setSpeedWidget() {
        // Widget positions 0 to 3 map to speed multipliers 1, 3, 6 and 10, and any other value
        // falls back to 1.
        multiButton.setValue(0);
        multiButton.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {
            @Override
            public void onValueChanged(int i) {
                switch (i) {
                    case 0:
                        showSpeed = 1;
                        break;
                    case 1:
                        showSpeed = 3;
                        break;
                    case 2:
                        showSpeed = 6;
                        break;
                    case 3:
                        showSpeed = 10;
                        break;
                    default:
                        showSpeed = 1;
                }

                // Restarts the timer so the new delay takes effect at once, e.g. position 3 gives
                // 3000 / 10 = 300 ms per step.
                refreshPlayingCar();
            }
        });
    }

    /**
     * Load reports method
     */
    private void loadReports() {

        // addTrack closes this preloader once the track is drawn, while the other reports may
        // still be arriving.
        showPreloader();

        mInfoWindow = new CarReportWindow(R.layout.bubble_car_report, miniMapView);

        start = System.currentTimeMillis();

        // The path overlay is put on the map first, so it lies under every marker the loaders add
        // later.
        prepareTrack();

        // The six loaders run in parallel, and their markers appear as each one finishes, in no
        // fixed order.
        loadReport("graphical");
        loadReport("short");
        loadReport("noSignal");
        loadReport("parking");
        loadReport("zones");
        loadReport("gauges");
    }

    /**
     * Prepare path track
     */
    private void prepareTrack() {
        // The track is drawn 5 px wide and anti-aliased, in a fixed blue.
        mPathOverlay = new PathOverlay(Color.parseColor("#0079aa"), this);
        miniMapView.getOverlays().add(mPathOverlay);
        Paint pathPaint = mPathOverlay.getPaint();
        pathPaint.setStrokeWidth(5);
        pathPaint.setAntiAlias(true);
        mPathOverlay.setPaint(pathPaint);
    }

    /**
     * Execute report from a separate thread
     *
     * @param report
     */
    private void loadReport(final String report) {

        // Seven threads are more than the six reports, so all of them can start at once.
        if (mExecutorService == null || mExecutorService.isShutdown()) {
            mExecutorService = Executors.newFixedThreadPool(7);
        }

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // An unknown name matches no case, and the task does nothing.
                    switch (report) {
                        case "graphical":
                            getGraphicalReports();
                            break;
                        case "short":
                            getShortReports();
                            break;
                        case "noSignal":
                            getNoSignalReports();
                            break;
                        case "parking":
                            getParkingReports();
                            break;
                        case "zones":
                            getZonesReports();
                            break;
                        case "gauges":
                            getGaugesReports();
                            break;
                    }
                } catch (NoHttpResponseException | NoConnectionException | AccessDeniedException |
                        ResourcesNotFoundedException e) {
                    // A failed report is only logged; the other reports and the screen carry on
                    // without it.
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });
    }

    /**
     * Get graphical report
     */
    private void getGraphicalReports() throws NoHttpResponseException, NoConnectionException, AccessDeniedException, ResourcesNotFoundedException {
        // The graphical report comes from the static field set by IntervalsReportsFragment, not
        // from the network.
        final GraphicalReport graphicalReport = IntervalsReportsFragment.GRAPHICAL_REPORT;
        // The zoom that fits the extent needs the map's size, known once it is laid out.
        miniMapView.post(new Runnable() {
            @Override
            public void run() {
                showBbox(graphicalReport);
            }
        });
        // addTrack and addStartAndFinishMarkers are posted to the main thread in this order, so
        // startPoint and endPoint exist before the markers that use them are built.
        addTrack(graphicalReport);
        addStartAndFinishMarkers(graphicalReport);

        // Raises end to the current time if it is behind; every loader except the gauges one ends
        // with this step.
        if (end < System.currentTimeMillis()) {
            end = System.currentTimeMillis();
        }

        miniMapView.postInvalidate();
    }

    /**
     * Get short reports
     */
    private void getShortReports() throws NoHttpResponseException, NoConnectionException, AccessDeniedException, ResourcesNotFoundedException {
        Token token = TokenManager.getToken();
        // A single request returns the period's totals, which are written into the statistics bar.
        ShortReport shortReport = Api.getService().getShortReport(glonassId, tsFrom, tsTo, token.getValue());
        showStatistic(shortReport);

        if (end < System.currentTimeMillis()) {
            end = System.currentTimeMillis();
        }

        miniMapView.postInvalidate();
    }

    /**
     * Get nosignal reports
     */
    private void getNoSignalReports() throws NoHttpResponseException, NoConnectionException, AccessDeniedException, ResourcesNotFoundedException {
        Token token = TokenManager.getToken();
        // Each report is one signal gap: it counts toward the bar figure and produces two markers.
        List<NoSignalReport> noSignalReports = Api.getService().getNosignalReport(glonassId, tsFrom, tsTo, token.getValue());
        showNoSignalCount(noSignalReports);
        addNoSignalMarkers(noSignalReports);

        if (end < System.currentTimeMillis()) {
            end = System.currentTimeMillis();
        }

        miniMapView.postInvalidate();
    }

    /**
     * Get parking reports
     */
    private void getParkingReports() throws NoHttpResponseException, NoConnectionException, AccessDeniedException, ResourcesNotFoundedException {
        Token token = TokenManager.getToken();
        // The parking, zone and gauge requests also send the device language.
        List<ParkingReport> parkingReports = Api.getService().getParkingReport(glonassId, tsFrom, tsTo, token.getValue(), Locale.getDefault().getLanguage());
        addParkingMarkers(parkingReports);

        if (end < System.currentTimeMillis()) {
            end = System.currentTimeMillis();
        }

        miniMapView.postInvalidate();
    }

    /**
     * Get zones reports
     */
    private void getZonesReports() throws NoHttpResponseException, NoConnectionException, AccessDeniedException, ResourcesNotFoundedException {
        Token token = TokenManager.getToken();
        List<ZonesReport> zonesReport = Api.getService().getZonesReport(glonassId, tsFrom, tsTo, token.getValue(), Locale.getDefault().getLanguage());
        addZoneMarkers(zonesReport);

        if (end < System.currentTimeMillis()) {
            end = System.currentTimeMillis();
        }

        miniMapView.postInvalidate();
    }

    private void getGaugesReports() throws AccessDeniedException, NoHttpResponseException, NoConnectionException, ResourcesNotFoundedException {
        Token token = TokenManager.getToken();
        // Only reports with a point become markers, and this loader leaves end unchanged.
        List<GaugeReport> gaugesReport = Api.getService().getGaugesReport(glonassId, tsFrom, tsTo, token.getValue(), Locale.getDefault().getLanguage());
        addGaugeEventMarkers(gaugesReport);
    }

    @UiThread
    public void showPreloader() {
        // Cancelling the dialog closes the whole screen. Each call opens a new dialog and keeps
        // only the newest one in progressDialog.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }

    @UiThread
    public void dismissPreloader() {
        // Does nothing when no dialog has been shown yet.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Get tracks json and add polylines to map
     *
     * @param graphicalReport
     */
    @UiThread
    void addTrack(GraphicalReport graphicalReport) {
        // Each speed track stores its line as JSON text, and Gson turns its "coordinates" array
        // into pairs. Index 0 is read as longitude and index 1 as latitude, because GeoPoint takes
        // latitude first.
        for (SpeedTrack speedTrack : graphicalReport.getSpeedTracks()) {
            try {
                JSONObject object = new JSONObject(speedTrack.getLine());
                JSONArray array = object.getJSONArray("coordinates");
                Gson gson = new Gson();
                List<List<Double>> track = gson.fromJson(String.valueOf(array), new TypeToken<List<List<Double>>>() {
                }.getType());

                // Only the first point of the first parsed track becomes the start. endPoint is
                // overwritten by every point, so it ends at the last point of the last track.
                if (startPoint == null) {
                    startPoint = new GeoPoint(track.get(0).get(1), track.get(0).get(0));
                }

                for (List<Double> point : track) {
                    GeoPoint p = new GeoPoint(point.get(1), point.get(0));
                    mPathOverlay.addPoint(p);
                    endPoint = p;
                }


            } catch (JSONException e) {
                // A track that fails to parse is logged and skipped, and the others still draw.
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        miniMapView.postInvalidate();
        dismissPreloader();
    }

    /**
     * Start and finish markers for route
     *
     * @param graphicalReport
     */
    @UiThread
    void addStartAndFinishMarkers(GraphicalReport graphicalReport) {

        // Add track start marker
        Marker startMarker = createTrackStartMarker(graphicalReport);
        // These two markers stay out of markerEvents, so they do not appear in the events tab.
        miniMapView.getOverlays().add(startMarker);

        // Add track end marker
        Marker endMarker = createTrackEndMarker(graphicalReport);
        miniMapView.getOverlays().add(endMarker);

        miniMapView.postInvalidate();
    }

    /**
     * Add Markers to mark places where we lose signal
     *
     * @param noSignalReports
     */
    @UiThread
    void addNoSignalMarkers(final List<NoSignalReport> noSignalReports) {
        // Each gap adds a lost-signal marker and a regained-signal marker, and both are kept in
        // markerEvents.
        for (final NoSignalReport report : noSignalReports) {

            // Add lost signal marker
            Marker lostSignalMarker = createLostSignalMarker(report);
            miniMapView.getOverlays().add(lostSignalMarker);

            // Add get signal marker
            Marker getSignalMarker = createGetSignalMarker(report);
            miniMapView.getOverlays().add(getSignalMarker);
        }
        miniMapView.postInvalidate();
    }

    /**
     * Add Markers to mark car parkings
     *
     * @param parkingReports
     */
    @UiThread
    void addParkingMarkers(final List<ParkingReport> parkingReports) {
        for (final ParkingReport report : parkingReports) {

            // Add parking marker
            Marker parkingMarker = createParkingMarker(report);
            miniMapView.getOverlays().add(parkingMarker);

        }
        miniMapView.postInvalidate();
    }

    /**
     * Add Markers to mark gauges events
     *
     * @param gaugeReports
     */
    @UiThread
    void addGaugeEventMarkers(final List<GaugeReport> gaugeReports) {
        for (final GaugeReport report : gaugeReports) {
            // Gauge events without a location are left off the map and out of the events list.
            if (report.getPoint() != null) {

                // Add gauge event marker
                Marker gaugeEventMarker = createGaugeEventMarker(report);
                miniMapView.getOverlays().add(gaugeEventMarker);

            }
        }
        miniMapView.postInvalidate();
    }

    /**
     * Add Markers to mark zones events
     *
     * @param zonesReport
     */
    @UiThread
    public void addZoneMarkers(final List<ZonesReport> zonesReport) {
        StoreManager.getInstance().getStore(Stores.EVENTS_TYPES);
        renderZoneMarkers(zonesReport);
        miniMapView.postInvalidate();
    }

    /**
     * Draw zone marker on a map
     *
     * @param zonesReport
     */
    public void renderZoneMarkers(final List<ZonesReport> zonesReport) {

        // Finds the id of the event type named "zone_in". If several match, the last one wins; if
        // none does, inId stays 0L.
        final EventsTypes eventsTypes = (EventsTypes) StoreManager.getInstance().getStore(Stores.EVENTS_TYPES);
        List<EventType> eventTypes = eventsTypes.getAll();

        final String inName = "zone_in";
        Long inId = 0L;
        for (EventType eventType : eventTypes) {
            if (eventType.getName().equals(inName)) {
                inId = eventType.getId();
            }
        }

        for (final ZonesReport report : zonesReport) {
            Marker zoneMarker;
            // Reports with that id get the entering icon and all others the leaving icon, e.g.
            // with inId 5 a report with event id 6 is drawn as leaving.
            if (report.getEventId().equals(inId)) {
                zoneMarker = createZoneMarker(report, true);
            } else {
                zoneMarker = createZoneMarker(report, false);
            }

            miniMapView.getOverlays().add(zoneMarker);
        }
    }

    private MarkerWrapper createZoneMarker(final ZonesReport report, boolean in) {
        List<Double> point = report.getPoint().getCoordinates();
        // Point coordinates arrive as longitude then latitude.
        GeoPoint geoPoint = new GeoPoint(point.get(1), point.get(0));
        // custom point draw
        Drawable iconZone;
        if (in) {
            iconZone = getResources().getDrawable(R.drawable.zone_in);
        } else {
            iconZone = getResources().getDrawable(R.drawable.zone_out);
        }

        MarkerWrapper zoneMarker = new MarkerWrapper(miniMapView);
        zoneMarker.setPosition(geoPoint);
        zoneMarker.setInfoWindow(mInfoWindow);
        zoneMarker.setIcon(iconZone);
        zoneMarker.setRelatedObject(new ReportEvent(
                report.getInfo(),
                report.getDate(),
                geoPoint
        ));

        // Kept in markerEvents so the events tab can list the marker and centre on it.
        markerEvents.add(zoneMarker);

        return zoneMarker;
    }

    private MarkerWrapper createParkingMarker(final ParkingReport report) {
        List<Double> point = report.getPoint().getCoordinates();
        // Built the same way as the zone markers, with the parking icon and the report's own text
        // and date.
        GeoPoint geoPoint = new GeoPoint(point.get(1), point.get(0));
        // custom point draw
        Drawable iconParking = getResources().getDrawable(R.drawable.parking);

        MarkerWrapper parkingMarker = new MarkerWrapper(miniMapView);
        parkingMarker.setPosition(geoPoint);
        parkingMarker.setInfoWindow(mInfoWindow);
        parkingMarker.setIcon(iconParking);
        parkingMarker.setRelatedObject(new ReportEvent(
                report.getInfo(),
                report.getDate(),
                geoPoint
        ));

        markerEvents.add(parkingMarker);


        return parkingMarker;
    }

    private MarkerWrapper createTrackStartMarker(final GraphicalReport report) {
        // custom point draw
        Drawable iconStart = getResources().getDrawable(R.drawable.track_start);

        MarkerWrapper startMarker = new MarkerWrapper(miniMapView);
        // Uses startPoint from addTrack and the start time of the first speed track.
        startMarker.setPosition(startPoint);
        startMarker.setInfoWindow(mInfoWindow);
        startMarker.setIcon(iconStart);
        startMarker.setRelatedObject(new ReportEvent(
                getString(R.string.track_begin),
                (report.getSpeedTracks().get(0)).getDateFrom(),
                startPoint
        ));

        return startMarker;
    }

    private MarkerWrapper createTrackEndMarker(final GraphicalReport report) {
        // custom point draw
        Drawable iconEnd = getResources().getDrawable(R.drawable.track_end);

        MarkerWrapper endMarker = new MarkerWrapper(miniMapView);
        // Uses endPoint from addTrack and the end time of the last speed track.
        endMarker.setPosition(endPoint);
        endMarker.setInfoWindow(mInfoWindow);
        endMarker.setIcon(iconEnd);
        endMarker.setRelatedObject(new ReportEvent(
                getString(R.string.track_end),
                report.getSpeedTracks().get(report.getSpeedTracks().size() - 1).getDateTill(),
                endPoint
        ));

        return endMarker;
    }

    private MarkerWrapper createLostSignalMarker(final NoSignalReport report) {
        // Coordinate 0 of the gap line is where the signal dropped. The bubble text gives the gap
        // length through getDurationBreakdown.
        List<Double> lostSignal = report.getLine().getCoordinates().get(0);
        GeoPoint geoPoint = new GeoPoint(lostSignal.get(1), lostSignal.get(0));

        // custom point draw
        Drawable iconLost = getResources().getDrawable(R.drawable.lost_signal_black);

        MarkerWrapper lostMarker = new MarkerWrapper(miniMapView);
        lostMarker.setPosition(geoPoint);
        lostMarker.setInfoWindow(mInfoWindow);
        lostMarker.setIcon(iconLost);
        lostMarker.setRelatedObject(new ReportEvent(
                getString(R.string.signal_loss_for, getDurationBreakdown(report.getDuration())),
                report.getDate(),
                geoPoint
        ));

        markerEvents.add(lostMarker);

        return lostMarker;
    }

    private MarkerWrapper createGetSignalMarker(final NoSignalReport report) {
        // Coordinate 1 of the line is where the signal came back. Its time is the gap start plus
        // the duration, e.g. start 1000000 and duration 60000 give 1060000.
        List<Double> getSignal = report.getLine().getCoordinates().get(1);
        GeoPoint geoPoint = new GeoPoint(getSignal.get(1), getSignal.get(0));

        // custom point draw
        Drawable icon = getResources().getDrawable(R.drawable.lost_signal);

        MarkerWrapper getMarker = new MarkerWrapper(miniMapView);
        getMarker.setPosition(geoPoint);
        getMarker.setInfoWindow(mInfoWindow);
        getMarker.setIcon(icon);
        getMarker.setRelatedObject(new ReportEvent(
                getString(R.string.regained_signal),
                (report.getDate() + report.getDuration()),
                geoPoint
        ));

        markerEvents.add(getMarker);

        return getMarker;
    }

    private MarkerWrapper createGaugeEventMarker(final GaugeReport report) {
        List<Double> point = report.getPoint().getCoordinates();
        GeoPoint geoPoint = new GeoPoint(point.get(1), point.get(0));

        MarkerWrapper eventMarker = new MarkerWrapper(miniMapView);
        eventMarker.setPosition(geoPoint);
        eventMarker.setInfoWindow(mInfoWindow);
        // custom point draw
        eventMarker.setIcon(getResources().getDrawable(getGaugeIconRes(report.getEventId())));
        eventMarker.setRelatedObject(new ReportEvent(
                report.getInfo(),
                report.getDate(),
                geoPoint
        ));

        markerEvents.add(eventMarker);

        return eventMarker;
    }

    /**
     * Fill top bar with values method
     *
     * @param shortReport
     */
    @UiThread
    public void showStatistic(ShortReport shortReport) {

        // A null field leaves that view's text as it was laid out.
        if (shortReport.getLength() != null) {
            length.setText(shortReport.getLength().toString());
        }

        if (shortReport.getFuel() != null) {
            fuel.setText(shortReport.getFuel().toString());
        }

        if (shortReport.getGlonassAvg() != null) {
            glonass.setText(shortReport.getGlonassAvg().toString());
        }

        if (shortReport.getGpsAvg() != null) {
            gps.setText(shortReport.getGpsAvg().toString());
        }

        // The motor hours row becomes visible only when the report has that figure.
        if (shortReport.getMotorHours() != null) {
            motoHoursRow.setVisibility(View.VISIBLE);
            motoHours.setText(shortReport.getMotorHours().toString());
        }

    }

    /**
     * Show the number of losses and regaining of signal by the car
     *
     * @param noSignalReports
     */
    @UiThread
    public void showNoSignalCount(List<NoSignalReport> noSignalReports) {
        // Shows the number of signal gaps, one per report.
        noSignal.setText(String.valueOf(noSignalReports.size()));
    }

    /**
     * Adjust map view to fit given bounding box
     *
     * @param report
     */
    public void showBbox(GraphicalReport report) {
        // Without an extent, the map keeps its current view.
        if (report.getExtent() != null) {
            List<Double> extent = report.getExtent();
            // The extent is read as west, south, east, north, following BoundingBoxE6's north,
            // east, south, west argument order.
            BoundingBoxE6 bbE6 = new BoundingBoxE6(extent.get(3), extent.get(2), extent.get(1), extent.get(0));
            int zoomLevel = MapHelper.getBoundsZoom(miniMapView, bbE6, false);
            GeoPoint center = bbE6.getCenter();
            miniMapView.getController().setZoom(zoomLevel);
            miniMapView.getController().setCenter(center);
            miniMapView.postInvalidate();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Click
    public void btnToStart() {
        // Restarts from the first history point: the timer stops, the car jumps to index 0, and
        // ticks resume after one delay.
        if (trackPlayedMode) {
            stopTask();
            updateCarPosition(0);
            playCar();
        }
    }

    @Click
    public void btnPlay() {
        // The same button starts and stops the player, since toggleTrackPlayedMode reads
        // mTrackPlayedMode.
        toggleTrackPlayedMode();
    }

    /**
     * Runs on the serial "carHistoryThread" queue, which onDestroy cancels by that id.
     */
    @Background(serial = "carHistoryThread")
    protected void getCarHistoryAndShowMarker() {

        // A null or empty carHistory means it has not been fetched, or the last fetch brought
        // nothing, so it is fetched again.
        if (carHistory == null || carHistory.isEmpty()) {
            carStore = (Cars) StoreManager.getInstance().getStore(Stores.CARS);
            Token token = TokenManager.getToken();

            // Starts as an empty list, so a failed request leaves it empty rather than unset.
            carHistory = new ArrayList<>();
            try {
                carHistory = Api.getService().getCarHistory(glonassId, tsFrom, tsTo, token.getValue());
            } catch (NoConnectionException e) {
            } catch (NoHttpResponseException e) {
            } catch (AccessDeniedException e) {
            } catch (ResourcesNotFoundedException e) {
            } catch (RetrofitError e) {
                // A read interrupted by an InterruptedIOException, such as one caused by
                // cancelling this task with interruption, is not logged; other Retrofit errors
                // are.
                if (e.getCause() != null && e.getCause().getClass().equals(InterruptedIOException.class)) {
                } else {
                    Crashlytics.logException(e);
                }
            }
        }

        // Nothing to play, whether the request failed or the period is empty.
        if (carHistory == null || carHistory.isEmpty()) {
            showNoCarHistory();
            return;
        }

        // addCarMarker and setCarHistoryAndShowMarker are posted to the main thread in this order,
        // so the marker exists before playback starts. setChangeSeekListener sizes its step from
        // the list read here.
        addCarMarker();
        setChangeSeekListener();
        setCarHistoryAndShowMarker();

    }

    @UiThread
    protected void setCarHistoryAndShowMarker() {
        // Shows the stop label and the player, starts the timer after one delay and closes the
        // preloader.
        showStateActive();
        playCar();
        dismissPreloader();
    }

    @UiThread
    void showNoCarHistory() {
        // The player stays closed, so play can be pressed again.
        trackPlayedMode = false;
        dismissPreloader();
        Toast.makeText(this, R.string.no_events_during_this_period, Toast.LENGTH_LONG).show();
    }

    private void refreshPlayingCar() {
        stopTask();
        if (carMarker != null) {
            // Closes the car bubble so the next tick reopens it at the new position; carMarker is
            // null before the first playback.
            carMarker.getInfoWindow().close();
        }
        playCar();
    }

    private void playCar() {
        // Removes any pending tick first, so at most one timer chain is running.
        stopTask();
        handler.postDelayed(runnableCarMover, (3000 / showSpeed));
    }

    private void stopTask() {
        if (handler != null) {
            if (runnableCarMover != null) {
                handler.removeCallbacks(runnableCarMover);
            }
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    @Override
    public void onResume() {
        super.onResume();
        // Restarts the timer that onPause cancelled if the player was on.
        if (mTrackPlayedMode) {
            playCar();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes the dialog, stops the timer and shuts the report pool. Loaders already queued
        // still finish, but no new ones are accepted.
        dismissPreloader();

        stopTask();

        stopExecutor();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels background tasks by their serial ids and interrupts any that are running.
        BackgroundExecutor.cancelAll("gaugesThread", true);
        BackgroundExecutor.cancelAll("zoneMarkersThread", true);
        BackgroundExecutor.cancelAll("updateCarThread", true);
        BackgroundExecutor.cancelAll("carHistoryThread", true);
    }

    private void setChangeSeekListener() {

        // Maps the seek bar percentage to a history index, e.g. 250 points give a step of 2.5, so
        // progress 40 selects index 100.
        final float step = carHistory.size() / 100f;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress 100 means the end was reached, by playback or by dragging, and it turns
                // the player off.
                if (i == 100) {
                    toggleTrackPlayedMode();
                }

                if (touching) {
                    updateCarPosition((int) (i * step));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging pauses the timer, and releasing restarts it from the dragged position.
                stopTask();
                touching = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                touching = false;
                playCar();
            }
        });
    }

    @UiThread
    public void updateCarPosition(int position) {
        // Skipped while dragging. Otherwise progress is position * 100 / size in integer math,
        // e.g. index 100 of 250 gives 40.
        if (!touching) {
            seekBar.setProgress(position * 100 / carHistory.size());
        }

        currentCarPositionIndex = position;

        // An index equal to size only moves the bar to 100, which ends playback through the seek
        // listener.
        if (position < carHistory.size()) {
            CarHistory history = carHistory.get(position);
            GeoPoint point = new GeoPoint(history.getLat(), history.getLng());
            // For the DIM_2 icon type, the marker is rotated to the heading; other types get a new
            // drawable drawn for that heading.
            if (car.getIconType() == CarIconType.DIM_2.getValue()) {
                carMarker.setRotation(history.getDirection());
            } else {
                Drawable currentDrawable = IconUtils.INSTANCE.loadIcon(car.getIconId(), car.getActiveState(), history.getDirection(), car.getIconType(), this);
                carMarker.setIcon(currentDrawable);
            }
            carMarker.setPosition(point);
            // The bubble receives this point together with the first point's odometer reading.
            carMarker.setRelatedObject(new CarReportInfo(history, carHistory.get(0).getOdometr()));
            updateInfoWindow();
        }
    }

    @UiThread
    void updateInfoWindow() {
        carMarker.showInfoWindow();
        miniMapView.postInvalidate();
    }

    private void toggleTrackPlayedMode() {
        if (!mTrackPlayedMode) {
            activateTrackPlayedMode();
        } else {
            deactivateTrackPlayedMode();
        }
    }

    private void activateTrackPlayedMode() {
        trackPlayedMode = true;
        seekBar.setProgress(0);
        // Resets the bar, the index and the speed widget before loading. mTrackPlayedMode stays
        // false until the history arrives and showStateActive runs.
        currentCarPositionIndex = 0;
        multiButton.setValue(0);
        showPreloader();
        // The history is fetched once and cached in carHistory. Turning playback on again reuses
        // the cached list, unless it is empty, instead of calling the server.
        getCarHistoryAndShowMarker();
    }

    @UiThread
    void addCarMarker() {
        // Places the car on the first history point, with the active-state icon and its own info
        // window type.
        CarHistory history = carHistory.get(0);

        CarReportInfoWindow infoWindow = new CarReportInfoWindow(R.layout.bubble_car_report_info, miniMapView);

        // The car is kept in a field for the icon updates on each step in updateCarPosition.
        car = carStore.getCarByGlonassId(glonassId);

        Drawable currentDrawable = IconUtils.INSTANCE.loadIcon(car.getIconId(), CarIconState.ACTIVE.getValue(), history.getDirection(), car.getIconType(), this);
        GeoPoint point = new GeoPoint(history.getLat(), history.getLng());
        carMarker = new MarkerWrapper(miniMapView);

        carMarker.setPosition(point);
        carMarker.setIcon(currentDrawable);
        carMarker.setInfoWindow(infoWindow);
        carMarker.setRelatedObject(new CarReportInfo(history, history.getOdometr()));
        miniMapView.getOverlays().add(carMarker);

        updateInfoWindow();
    }

    public void showStateActive() {
        // show stop button
        btnPlay.setText(R.string.stop);
        mTrackPlayedMode = true;

        slideToBottom();
    }

    private void deactivateTrackPlayedMode() {
        // Stops the timer, removes the car and its bubble, restores the play label, slides the
        // player away and scrolls to the top.
        trackPlayedMode = false;
        stopTask();
        carMarker.getInfoWindow().close();
        miniMapView.getOverlays().remove(carMarker);
        miniMapView.postInvalidate();
        btnPlay.setText(R.string.play_label);
        mTrackPlayedMode = false;

        slideToTop();

        scrollView.fullScroll(View.FOCUS_UP);
    }

    private void slideToBottom() {
        // Moves statisticTable from one player height above back to its laid-out place over 300
        // ms; fillAfter keeps the end position.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -trackPlayLayout.getHeight(), 0);
        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(true);
        statisticTable.startAnimation(translateAnimation);
    }

    private void slideToTop() {
        // Moves statisticTable up by the player's height over 300 ms and keeps it there.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -trackPlayLayout.getHeight());
        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(true);
        statisticTable.startAnimation(translateAnimation);
    }

    public void stopExecutor() {
        // Queued tasks still run, and new ones are refused until loadReport builds a new pool.
        mExecutorService.shutdown();
    }

    /**
     * Related object of the player's car marker: the current history point and the first point's
     * odometer reading, set anew on each step.
     */
    public static class CarReportInfo {
        private CarHistory carHistory;
        private Integer firstOdometr;

        public CarReportInfo(CarHistory carHistory, Integer firstOdometr) {
            this.carHistory = carHistory;
            this.firstOdometr = firstOdometr;
        }

        public CarHistory getCarHistory() {
            return carHistory;
        }

        public void setCarHistory(CarHistory carHistory) {
            this.carHistory = carHistory;
        }

        public Integer getFirstOdometr() {
            return firstOdometr;
        }

        public void setFirstOdometr(Integer firstOdometr) {
            this.firstOdometr = firstOdometr;
        }
    }

    /**
     * Related object of every report marker: bubble text, time as a Long, and location.
     * sortEventList orders events by the time.
     */
    public static class ReportEvent {
        private String info;
        private Long date;
        private GeoPoint point;

        public ReportEvent(String info, Long date, GeoPoint point) {
            this.info = info;
            this.date = date;
            this.point = point;
        }

        public Long getDate() {
            return date;
        }

        public void setDate(Long date) {
            this.date = date;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public GeoPoint getPoint() {
            return point;
        }

        public void setPoint(GeoPoint point) {
            this.point = point;
        }
    }

    /**
     * Ids 10, 11 and 12 select their own drawables; 8, 9 and all other ids keep the generic gauge
     * event drawable. The long is cast to int before the switch.
     */
    private int getGaugeIconRes(long eventId) {
        int id = R.drawable.gauge_event;

        switch ((int) eventId) {
            case 8:
            case 9:
                break;
            case 10:
                id = R.drawable.gauge_event_refuel;
                break;
            case 11:
                id = R.drawable.gauge_event_drain;
                break;
            case 12:
                id = R.drawable.gauge_event_no_driver;
                break;
            default:
                id = R.drawable.gauge_event;
                break;
        }

        return id;
    }
}
