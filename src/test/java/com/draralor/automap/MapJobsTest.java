/*
 * Tests the live map screen under Robolectric: the car markers after login, the car bubble and
 * details, the cars list and search, the map controls and location, the view saved per account,
 * live web-socket updates, clustering, the tag filter and the icon cache. map() is the common
 * start; it installs Picasso's provider, signs in as demo and waits until four markers and the
 * counters 3/1/4 hold. Markers are read from every CustomDBSCAN overlay, and tapCar() zooms in,
 * centres, draws and taps a car to return its bubble. Several helpers are package-visible;
 * LayersJobsTest calls markers() and other tests may call the rest.
 */
package com.draralor.automap;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import com.draralor.automap.profile.ProfilePrefs;

import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.enums.CarIconState;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.network.Api;
import com.draralor.automap.osmdroid.CarInfoWindow;
import com.draralor.automap.osmdroid.CustomDBSCAN;
import com.draralor.automap.osmdroid.Layers.MarkerWrapper;
import com.draralor.automap.osmdroid.MarkerWithLabel;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.Store;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.utils.IconUtils;
import com.draralor.automap.utils.Prefs;
import com.draralor.automap.utils.Utils;
import com.draralor.automap.osmdroid.StaticClusterMarkersWithLabel;
import com.draralor.automap.stores.Events;
import com.draralor.automap.webSocket.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import org.osmdroid.util.GeoPoint;
import org.robolectric.shadows.ShadowDialog;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static com.draralor.automap.Taps.drawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J9-J12 and B1-B3, B5, B6: the live map, its controls, the car bubble, the cars list and live updates. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest {

    /**
     * Drawer index of the cars list, given to drawer() the way LayersJobsTest gives its own.
     */
    static final int CARS = 2; // drawer position of the cars list

    /** Signs in as demo and waits for the four cars' markers and the counters. */
    static MainActivity map() {
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class); // Robolectric starts no providers
        MainActivity main = (MainActivity) Journey.login("demo", "demo");
        // Counters read active/inactive/total, so 3/1/4 means three active and one inactive car of
        // four, matching the four markers.
        assertTrue(Journey.awaitSteady(() -> markers(main).size() == 4 && "3/1/4".equals(counters(main))));
        return main;
    }

    static Cars cars() {
        // The cast assumes the CARS store is a Cars, whose glonass-id lookup the tests use.
        return (Cars) StoreManager.getInstance().getStore(Stores.CARS);
    }

    /** The cars drawn: the markers of the cluster overlay on the map, what the user sees. */
    static Set<Long> markers(MainActivity main) {
        // A set of glonass ids, so a car found in two cluster overlays counts once and the size
        // checks count distinct cars.
        Set<Long> ids = new HashSet<>();
        for (MarkerWrapper m : shown(main)) ids.add(((Car) m.getRelatedObject()).getGlonassId());
        return ids;
    }

    static MarkerWrapper marker(MainActivity main, long glonassId) {
        // Null when the car has no shown marker, which the callers' waits use as not drawn yet.
        for (MarkerWrapper m : shown(main)) if (((Car) m.getRelatedObject()).getGlonassId() == glonassId) return m;
        return null;
    }

    private static List<MarkerWrapper> shown(MainActivity main) {
        List<MarkerWrapper> shown = new ArrayList<>();
        for (Overlay o : main.getMapFragment().mapView.getOverlayManager().overlays()) {
            if (o instanceof CustomDBSCAN) {
                List<MarkerWrapper> items = ((CustomDBSCAN) o).getItems();
                // The item list is copied while holding its monitor, so callers go through a
                // snapshot instead of the live list.
                synchronized (items) {
                    shown.addAll(items);
                }
            }
        }
        return shown;
    }

    static String counters(Activity a) {
        // Joined with slashes in active, inactive, total order, the form map() and liveUpdatesJob
        // compare against.
        return text(a, R.id.textViewActive) + "/" + text(a, R.id.textViewInactive) + "/" + text(a, R.id.textViewTotal);
    }

    static String text(Activity a, int id) {
        // Looks the id up in the activity; a missing view gives a NullPointerException and a view
        // that is not a TextView a ClassCastException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        // The same lookup inside a view, such as the bubble, so ids shared with the activity's
        // layout are not confused.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps the map where the car's marker is, zoomed in past clustering, and returns the bubble. */
    static View tapCar(MainActivity main, long glonassId) {
        MapView map = main.getMapFragment().mapView;
        // At zoom 15 the car's marker stands alone, so the position tapped is its own and not a
        // cluster's.
        map.getController().setZoom(15);
        // a late redraw rebuilds the markers: its cluster holds them once it is back on the map
        assertTrue(Journey.await(() -> marker(main, glonassId) != null
                && map.getOverlays().contains(main.getMapFragment().getCarsRenderer().getClusterMarkers())));
        GeoPoint at = marker(main, glonassId).getPosition();
        map.getController().setCenter(at);
        Journey.idle();
        draw(map); // a marker knows its place on the screen once drawn
        // The pixel is taken after centring on the car, so it lies near the middle of the view.
        Point p = map.getProjection().toPixels(at, null);
        long t = SystemClock.uptimeMillis();
        MotionEvent tap = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y, 0);
        // The tap goes straight to the overlay manager's onSingleTapConfirmed, so no gesture
        // detection or double-tap delay comes in between.
        map.getOverlayManager().onSingleTapConfirmed(tap, map);
        View bubble = main.getMapFragment().getMapHelper().getInfoWindow().getView();
        // The bubble counts as filled in once its title has text.
        assertTrue(Journey.await(() -> text(bubble, R.id.popup_title).length() > 0));
        return bubble;
    }

    static void draw(View view) {
        // Draws into an ARGB_8888 bitmap of the view's own size; a view not yet laid out, with
        // zero width or height, makes createBitmap throw.
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void mapAfterLogin() throws Exception {
        MainActivity main = map();
        Screen.png(main, "map");
        // Each of the four stores the map uses must be ready, and the store's name labels the
        // failure.
        for (Stores s : Arrays.asList(Stores.CARS, Stores.ICONS, Stores.GROUPS, Stores.ORGANIZATIONS)) {
            assertTrue(s.name(), StoreManager.getInstance().isStoreReady(s));
        }
        assertEquals(new HashSet<>(Arrays.asList(100001L, 100002L, 100003L, 100004L)), markers(main));
        for (long id : markers(main)) {
            MarkerWithLabel m = (MarkerWithLabel) marker(main, id);
            Car car = m.getCar();
            assertEquals(id, (long) car.getGlonassId());
            // each icon and status downloaded once into the server's folder
            assertTrue(new File(Utils.getIconPath(car.getIconId().intValue(), car.getActiveState())).isFile());
        }
        assertEquals(0, (int) cars().getCarByGlonassId(100003L).getActiveState()); // Van 2's tracker is off: inactive
    }

    @Test
    public void mapWhenIconListFails() {
        // the server fails the list of icons: the cars are shown all the same
        System.setProperty("trackserver.fail", "/cars/icons");
        try {
            map();
        } finally {
            // System properties are JVM-wide, so the failing path is cleared in finally and cannot
            // reach later tests.
            System.clearProperty("trackserver.fail");
        }
    }

    @Test
    public void carBubbleJob() throws Exception {
        MainActivity main = map();
        View bubble = tapCar(main, 100001L);
        Screen.png(main, "bubble");
        // The title joins the car's number and its make in brackets; model, group and organisation
        // fill the lines below.
        assertEquals("A101MM (Ford)", text(bubble, R.id.popup_title));
        assertEquals(Arrays.asList("Transit", "Vans", "City Logistics"),
                Arrays.asList(text(bubble, R.id.modelText), text(bubble, R.id.groupText), text(bubble, R.id.organizationText)));
        // Speed is checked by form only, digits with dot or comma, a space, then a unit; the
        // update time must start with a date in dd.MM.yyyy form.
        assertTrue(text(bubble, R.id.speedText), text(bubble, R.id.speedText).matches("[0-9.,]+ .*"));
        assertTrue(text(bubble, R.id.updateText).matches("\\d\\d\\.\\d\\d\\.\\d{4} .*"));
        // More opens the car's details, whose first field joins the number and the name.
        bubble.findViewById(R.id.btnMore).performClick();
        assertTrue(Journey.await(() -> main.findViewById(R.id.carNoNameField) != null
                && text(main, R.id.carNoNameField).equals("A101MM Van 1")));
    }

    @Test
    public void carsListJob() throws Exception {
        MainActivity main = map();
        drawer(main, CARS);
        ListView cars = main.findViewById(R.id.carsListView);
        assertTrue(Journey.await(() -> cars.getAdapter() != null && cars.getAdapter().getCount() == 4));
        Screen.png(main, "cars");

        ((android.widget.CompoundButton) main.findViewById(R.id.showInactive)).setChecked(false);
        assertTrue(Journey.await(() -> cars.getAdapter().getCount() == 3 && markers(main).size() == 3));
        assertFalse(markers(main).contains(100003L));
    }

    @Test
    public void searchCarJob() {
        MainActivity main = map();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Search opens the cars list with the search action view expanded; the query k012 matches
        // K012TX in spite of case, leaving one row.
        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.map_search));
        Journey.idle();
        ListView cars = main.findViewById(R.id.carsListView);
        assertTrue(Journey.await(() -> cars.getAdapter() != null && cars.getAdapter().getCount() == 4));
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        assertTrue(search.isActionViewExpanded());
        ((SearchView) search.getActionView()).setQuery("k012", false);
        assertTrue(Journey.await(() -> cars.getAdapter().getCount() == 1 && cars.getChildCount() == 1));
        assertEquals("K012TX", text(cars.getChildAt(0), R.id.carNo));

        // a tap closes the search and shows the car on the map, zoomed in, its bubble open
        cars.performItemClick(cars.getChildAt(0), 0, 0);
        assertTrue(Journey.await(() -> main.getMapFragment().getMapHelper().getInfoWindow().isOpened()));
        assertEquals(14, main.getMapFragment().mapView.getZoomLevel());
        assertEquals(100004L, (long) main.getMapFragment().getMapHelper().getInfoWindow().getCar().getGlonassId());
    }

    @Test
    public void carsListLeftWhileLoading() throws Exception {
        MainActivity main = map();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        main.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.map_search));
        // Sleeping the test thread leaves the main looper unrun, so the back press comes while the
        // list's work is still pending; afterwards the last fragment tag must be empty.
        Thread.sleep(500); // the list's cars are on their way to the screen
        main.onBackPressed();
        Journey.idle();
        assertEquals("", main.getNavigationHelper().getLastFragmentTag());
    }

    @Test
    public void mapViewSavedPerAccount() {
        MainActivity main = map();
        MapView map = main.getMapFragment().mapView;
        map.getController().setZoom(12);
        map.getController().setCenter(new GeoPoint(55.70, 37.50));
        // Pause and stop are called the way the system calls them when the user goes home; after
        // the stop the current profile holds a non-empty bounding box.
        CarJobsTest.lifecycle(main, "performPause");
        CarJobsTest.lifecycle(main, "performStop", from(boolean.class, false), from(String.class, "home"));
        assertFalse(ProfilePrefs.getCurrentProfile().getBoundingBox().isEmpty());
        // the app started again opens the map where it was left
        Activity start = Journey.launch();
        Journey.await(() -> shadowOf(start).peekNextStartedActivity() != null);
        MainActivity again = (MainActivity) Journey.follow(start);
        MapView shown = again.getMapFragment().mapView;
        // A fresh start opens the map within 0.02 degrees of the centre saved before.
        assertTrue(Journey.await(() -> Math.abs(shown.getMapCenter().getLatitude() - 55.70) < 0.02
                && Math.abs(shown.getMapCenter().getLongitude() - 37.50) < 0.02));
    }

    @Test
    public void mapControlsJob() throws Exception {
        MainActivity main = map();
        MapView map = main.getMapFragment().mapView;
        int zoom = map.getZoomLevel();
        main.findViewById(R.id.btnZoomIn).performClick();
        // Each zoom button changes the level by exactly one.
        assertTrue(Journey.await(() -> map.getZoomLevel() == zoom + 1));
        main.findViewById(R.id.btnZoomOut).performClick();
        assertTrue(Journey.await(() -> map.getZoomLevel() == zoom));

        // my location: the permission is asked first; refused for good, a dialog says so
        main.findViewById(R.id.btnLocation).performClick();
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        assertArrayEquals(fine, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // The permission result is fed straight into the activity; a refusal gives the
        // gps-not-allowed dialog.
        main.onRequestPermissionsResult(80, fine, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(dialogTexts().contains(main.getString(R.string.gps_not_allowed)));
        // given, with the GPS off: a dialog leads to the settings
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Granting on the application too makes later permission checks agree with the answer
        // given; with GPS off the dialog leads to the settings.
        shadowOf(main.getApplication()).grantPermissions(fine);
        main.onRequestPermissionsResult(80, fine, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(dialogTexts().contains(main.getString(R.string.gps_disabled)));
        // GPS on but no fix yet
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.findViewById(R.id.btnLocation).performClick();
        // GPS on but no location known yet gives the can't-find toast instead of a move.
        assertEquals(main.getString(R.string.cant_find_your_location), ShadowToast.getTextOfLatestToast());
        // with a fix, the map moves there
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.60);
        here.setLongitude(37.40);
        shadowOf(lm).simulateLocation(here);
        main.findViewById(R.id.btnLocation).performClick();
        // Two seconds of looper time let the map's animated move toward the fix go on.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Screen.png(main, "location"); // the map scrolls there as it draws
        assertTrue(Journey.await(() -> Math.abs(map.getMapCenter().getLatitude() - 55.60) < 0.01
                && Math.abs(map.getMapCenter().getLongitude() - 37.40) < 0.01));
    }

    static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        // Reads the latest dialog's visible, non-empty texts in tree order; with no dialog shown,
        // getLatestDialog returns null and this throws.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    static void collect(View view, List<String> texts) {
        // Stops at any view that is not VISIBLE, so INVISIBLE and GONE subtrees add nothing even
        // if children inside are visible.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void bubbleClosedWhileItLoads() throws Exception {
        MainActivity main = map();
        CarInfoWindow window = main.getMapFragment().getMapHelper().getInfoWindow();
        // the car marks come again from a slow server: a bubble opened meanwhile waits for them, and is closed
        CountDownLatch slow = new CountDownLatch(1);
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request waits on the latch, then gets 502 with no body; the latch opens in finally
        // so the waiting handler ends before the server stops.
        gateway.createContext("/", exchange -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(502, -1);
            exchange.close();
        });
        gateway.start();
        // The server address is saved so finally can restore it; Api.deleteService() follows both
        // the switch to the gateway and the switch back.
        String server = ProfilePrefs.CURRENT_SERVER;
        Store marks = StoreManager.getInstance().getStore(Stores.MARKS);
        try {
            ProfilePrefs.CURRENT_SERVER = "http://127.0.0.1:" + gateway.getAddress().getPort();
            Api.deleteService();
            // With the marks store not ready, showing the bubble has to load marks again, now from
            // the gateway, which holds the request while the window is closed.
            marks.setReady(false);
            marker(main, 100001L).showInfoWindow(); // as a tap on it does
            assertTrue(Journey.await(marks::isLoading));
            window.close();
        } finally {
            ProfilePrefs.CURRENT_SERVER = server;
            Api.deleteService();
            slow.countDown();
            gateway.stop(1);
        }
        // After the restore the marks load again, and the same window reopened by a tap shows the
        // car.
        assertTrue(Journey.await(marks::getReady));
        // opened again, the bubble shows the car, and closes
        tapCar(main, 100001L);
        assertEquals(100001L, (long) window.getCar().getGlonassId());
        window.close();
    }

    @Test
    public void moreOfflineShowsNoConnection() {
        MainActivity main = map();
        View bubble = tapCar(main, 100002L);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is taken away after the bubble opens, so More gives the no-connection toast
        // and no details screen, carNoNameField staying absent.
        shadowOf(cm).setActiveNetworkInfo(null);
        bubble.findViewById(R.id.btnMore).performClick();
        Journey.idle();
        assertEquals(main.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(null, main.findViewById(R.id.carNoNameField));
    }

    @Test
    public void liveUpdatesJob() throws Exception {
        MainActivity main = map();
        // subscribed once the map is drawn: CAR_UPDATES move the markers
        MarkerWrapper van = marker(main, 100001L);
        Car car = (Car) van.getRelatedObject();
        // Any change of the car's last update time counts as an update received; the marker must
        // then stand at the car's coordinates.
        long seen = car.getLastUpdate();
        assertTrue(Journey.await(() -> car.getLastUpdate() != seen));
        assertEquals(new GeoPoint(car.getLat(), car.getLon()), van.getPosition());
        // EVENT_UPDATES are added to the events store
        Events events = (Events) StoreManager.getInstance().getStore(Stores.EVENTS);
        int before = events.getEventsByGlonassId(100004L).size();
        // The message text goes straight to the web-socket controller with the current time as
        // dataFrom and must add one event for car 100004.
        main.getMapFragment().getWSController().executeGetMessage("{\"command\":\"EVENT_UPDATES\",\"data\":[{\"id\":900001,"
                + "\"glonassId\":100004,\"eventId\":3,\"info\":\"Parking\",\"dataFrom\":" + System.currentTimeMillis() + "}]}");
        assertTrue(Journey.await(() -> events.getEventsByGlonassId(100004L).size() == before + 1));

        // the connection drops: the app connects again and updates go on
        WebSocketConnection dropped = WebSocket.getConnection();
        dropped.disconnect();
        // Reconnection shows as a connection that reports connected and is a different object from
        // the dropped one, and updates arrive again.
        assertTrue(Journey.await(() -> WebSocket.isWSConnected() && WebSocket.getConnection() != dropped));
        long later = car.getLastUpdate();
        assertTrue(Journey.await(() -> car.getLastUpdate() != later));

        // the network goes: a message; back: updates go on
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The CONNECTIVITY_ACTION broadcast is sent after each change of the network info so the
        // app's receiver reacts to it.
        main.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Journey.idle();
        assertEquals(main.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);
        main.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        long back = car.getLastUpdate();
        assertTrue(Journey.await(() -> car.getLastUpdate() != back));

        // the car timer recounts active and inactive cars: past the active time all are inactive
        Prefs.setStayActive(1);
        assertTrue(Journey.await(() -> "0/4/4".equals(counters(main))));
    }

    @Test
    public void clusteringRules() {
        MainActivity main = map();
        MapView map = main.getMapFragment().mapView;
        // two redraws asked at once, as two filter changes in a row: one cluster of the cars stays on the map
        for (int i = 0; i < 20; i++) {
            main.updateMap();
            main.updateMap();
            assertTrue(Journey.await(() -> markers(main).size() == 4
                    && map.getOverlayManager().overlays().stream().filter(o -> o instanceof CustomDBSCAN).count() == 1));
        }
        CustomDBSCAN clusters = main.getMapFragment().getCarsRenderer().getClusterMarkers();
        map.getController().setZoom(3);
        // At zoom 3 all four cars fall in one cluster of size 4; at zoom 17 at least three
        // clusters remain.
        assertEquals(1, clusters.clusterer(map).size());
        assertEquals(4, clusters.clusterer(map).get(0).getSize());
        map.getController().setZoom(17);
        assertTrue(clusters.clusterer(map).size() >= 3); // the vans may meet at the depot
        // the car whose bubble is open is never merged with others
        tapCar(main, 100001L);
        map.getController().setZoom(3);
        List<StaticClusterMarkersWithLabel> apart = clusters.clusterer(map);
        // With car 100001's bubble open it stays out of merging, so zoom 3 now gives two clusters
        // instead of one.
        assertEquals(2, apart.size());
    }

    @Test
    public void markerSelectionAndIconRules() {
        MainActivity main = map();
        // a tag filter, Long haul: the truck and the second van; the first van's live updates add no marker
        Set<Long> longHaul = new HashSet<>(Arrays.asList(100002L, 100003L));
        // Tag id 2 lets in only cars 100002 and 100003; the wait's result is not asserted, the
        // assertEquals after it is.
        main.setCarsTagIds(new ArrayList<>(Arrays.asList(2L)));
        main.updateMap();
        Journey.await(() -> markers(main).equals(longHaul));
        assertEquals(longHaul, markers(main));
        Car van = cars().getCarByGlonassId(100001L), truck = cars().getCarByGlonassId(100002L);
        // Two truck updates are awaited so the van's updates also arrive under the filter, and
        // still no van marker may appear.
        for (int i = 0; i < 2; i++) { // updates came, the van's with them
            long seen = truck.getLastUpdate();
            assertTrue(Journey.await(() -> truck.getLastUpdate() != seen));
        }
        assertEquals(longHaul, markers(main));
        // its tag let in: the next update brings its marker
        main.setCarsTagIds(new ArrayList<>(Arrays.asList(1L, 2L)));
        assertTrue(Journey.await(() -> markers(main).contains(100001L)));

        // icons: the selected state is downloaded once, then served from the cache
        File selected = new File(Utils.getIconPath(van.getIconId().intValue(), CarIconState.SELECTED.getValue()));
        // The first load writes the selected-state icon file; after the file is deleted, a second
        // load returns the very same Bitmap and writes nothing, so it is served from memory.
        Bitmap first = ((BitmapDrawable) IconUtils.INSTANCE.loadIcon(van, CarIconState.SELECTED.getValue(), main)).getBitmap();
        assertTrue(selected.isFile());
        assertTrue(selected.delete());
        assertSame(first, ((BitmapDrawable) IconUtils.INSTANCE.loadIcon(van, CarIconState.SELECTED.getValue(), main)).getBitmap());
        assertFalse(selected.exists());
    }
}
