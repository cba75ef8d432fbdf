package com.draralor.automap;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.cars.CarsRenderer;
import com.draralor.automap.fragments.BaseFragment;
import com.draralor.automap.fragments.CarEventsFragment;
import com.draralor.automap.fragments.CarFragment;
import com.draralor.automap.fragments.CarGaugesFragment;
import com.draralor.automap.models.CarHistory;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.Event;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.profile.ProfilePrefs;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.draralor.automap.MapJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13-J17: the car screen, following a car, its gauges, events and note. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarJobsTest {

    /** The map, then the car's bubble and its More button: the car screen once its phone is shown. */
    static MainActivity carScreen(long glonassId) {
        Robolectric.setupContentProvider(PicassoProvider.class); // Robolectric starts no providers
        MainActivity main = MapJobsTest.map();
        MapJobsTest.tapCar(main, glonassId).findViewById(R.id.btnMore).performClick();
        // The phone and the address arrive in answers of their own; the screen is ready only with
        // both.
        assertTrue(Journey.await(() -> main.findViewById(R.id.number) != null && text(main, R.id.number).length() > 0
                && text(main, R.id.address).length() > 0));
        photo(main); // Picasso's answer, if one comes (the photo itself is checked by carScreenJob)
        return main;
    }

    /**
     * Waits for Picasso's answer on the car's photo: its progress bar or the photo container hidden. Picasso's
     * dispatcher batches results for 200 ms of the paused clock; leaving before the answer would crash: its
     * onSuccess finds no progress bar.
     */
    static boolean photo(Activity main) {
        return Journey.await(() -> {
            // Each poll moves the paused main clock 200 ms, letting Picasso's batched result
            // through.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            // Either view hidden means Picasso has answered, or that there is no photo to load.
            return main.findViewById(R.id.progress).getVisibility() == View.GONE || main.findViewById(R.id.imageContainer).getVisibility() == View.GONE;
        });
    }

    static List<String> rows(MainActivity main) {
        List<String> rows = new ArrayList<>();
        MapJobsTest.collect(main.findViewById(R.id.carInfoTable), rows);
        return rows;
    }

    @Test
    public void carScreenJob() throws Exception {
        MainActivity main = carScreen(100001L);
        assertTrue(((ImageView) main.findViewById(R.id.photo)).getDrawable() instanceof BitmapDrawable); // the server's photo
        Screen.png(main, "car");
        // Number and name, make and model, group and organization, then the active driver's phone.
        assertEquals(Arrays.asList("A101MM Van 1", "FORD TRANSIT", "Vans (City Logistics)", "+7 901 111-22-33"),
                Arrays.asList(text(main, R.id.carNoNameField), text(main, R.id.markModelField), text(main, R.id.groupOrgField), text(main, R.id.number)));
        assertTrue(text(main, R.id.glonassIdField).contains("100001"));
        assertFalse(text(main, R.id.address).equals("-"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageContainer).getVisibility());
        List<String> rows = rows(main);
        // A boolean custom field is shown as the yes text.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Insurance valid till", "Refrigerator", main.getString(R.string.yes), "Fuel card", "FC-0001")));
    }

    @Test
    public void carScreenRules() throws Exception {
        // no active driver: the tracker's phone; no photo
        MainActivity main = carScreen(100002L);
        // With no active driver the tracker's phone is shown.
        assertEquals("+7 900 100-00-02", text(main, R.id.number));
        assertTrue(rows(main).contains(main.getString(R.string.no)));
        main.onBackPressed();
        // neither driver nor tracker phone, no photo: the no-phone text
        main.getNavigationHelper().setFragment(CarFragment.newInstance(3L), true);
        assertTrue(Journey.await(() -> main.findViewById(R.id.number) != null && text(main, R.id.number).equals(main.getString(R.string.no_phone))
                && text(main, R.id.address).length() > 0)); // Back before the address came would crash: setAddress finds no view
        assertEquals(View.GONE, main.findViewById(R.id.imageContainer).getVisibility());
        main.onBackPressed();

        // a car the server no longer knows: not found, and the screen closes
        Car gone = MapJobsTest.cars().getCarByGlonassId(100004L);
        // A car the local store holds but the server does not: the server answers 404.
        Car copy = new Car();
        copy.setId(99L);
        copy.setCarNo(gone.getCarNo());
        MapJobsTest.cars().getAll().add(copy);
        main.getNavigationHelper().setFragment(CarFragment.newInstance(99L), true);
        assertTrue(Journey.await(() -> main.getString(R.string.not_found_404).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Journey.await(() -> main.findViewById(R.id.carNoNameField) == null));
        // Removed again, so the map shows the four test cars in later steps.
        MapJobsTest.cars().getAll().remove(copy);

        // the car came but its custom fields did not (500): server not available, and the screen closes
        System.setProperty("trackserver.fail", "/cars/customfields");
        try {
            main.getNavigationHelper().setFragment(CarFragment.newInstance(1L), true);
            assertTrue(Journey.await(() -> main.getString(R.string.server_is_not_available).equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(Journey.await(() -> main.findViewById(R.id.carNoNameField) == null));
        } finally {
            // In finally, so that a failed assertion does not leave the path failing.
            System.clearProperty("trackserver.fail");
        }

        // a gateway whose server is down (502): server not available
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/", exchange -> {
            // -1: no response body.
            exchange.sendResponseHeaders(502, -1);
            exchange.close();
        });
        gateway.start();
        // CURRENT_SERVER is static and shared, so it is restored in finally.
        String server = ProfilePrefs.CURRENT_SERVER;
        try {
            ProfilePrefs.CURRENT_SERVER = "http://127.0.0.1:" + gateway.getAddress().getPort();
            // Drops the cached service, so the next request is built for the new server.
            Api.deleteService();
            main.getNavigationHelper().setFragment(CarFragment.newInstance(1L), true);
            assertTrue(Journey.await(() -> main.getString(R.string.server_is_not_available).equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(Journey.await(() -> main.findViewById(R.id.carNoNameField) == null));

            // no network: no connection
            ProfilePrefs.CURRENT_SERVER = "http://127.0.0.1:9";
            Api.deleteService();
            // With no active network the app reports no connection.
            shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            main.getNavigationHelper().setFragment(CarFragment.newInstance(1L), true);
            assertTrue(Journey.await(() -> main.getString(R.string.no_connection).equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(Journey.await(() -> main.findViewById(R.id.carNoNameField) == null));
            // the gauges, offline: no connection, and they close
            ShadowToast.reset();
            main.getNavigationHelper().setFragment(CarGaugesFragment.getInstance(1L), true);
            assertTrue(Journey.await(() -> main.getString(R.string.no_connection).equals(ShadowToast.getTextOfLatestToast())
                    && main.findViewById(R.id.gaugesList) == null));
        } finally {
            ProfilePrefs.CURRENT_SERVER = server;
            Api.deleteService();
            // 0: stop with no wait for exchanges in progress.
            gateway.stop(0);
        }
    }

    /**
     * Back once the car is shown but before its phone and photo came, then before the events and the gauges came (after
     * Home and back the spinner no longer holds the screen): the late answers find no screen.
     */
    @Test
    public void leftWhileLoading() throws Exception {
        MainActivity main = MapJobsTest.map();
        main.getNavigationHelper().setFragment(CarFragment.newInstance(1L), true);
        assertTrue(Journey.await(() -> main.findViewById(R.id.carNoNameField) != null && text(main, R.id.carNoNameField).length() > 0));
        main.onBackPressed();
        for (BaseFragment screen : Arrays.asList(CarEventsFragment.getInstance(100001L), CarGaugesFragment.getInstance(1L))) {
            main.getNavigationHelper().setFragment(screen, true);
            // A real sleep: the answers come on background threads, not on the paused main looper.
            Thread.sleep(1000); // its answer is on its way to the screen
            main.onBackPressed();
        }
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); // Picasso hands on its answers after 200 ms
        // The map is back on top and no late answer crashed.
        assertEquals("", main.getNavigationHelper().getLastFragmentTag());
    }

    /** The system makes the screen again from its saved state: the gauges and the events are still the car's. */
    @Test
    public void recreatedCarScreens() {
        MainActivity main = carScreen(100001L);
        main.findViewById(R.id.gauge_item).performClick();
        MainActivity again = recreate(main);
        assertTrue(Journey.await(() -> again.findViewById(R.id.gaugesList) != null
                && ((ListView) again.findViewById(R.id.gaugesList)).getChildCount() == 2));
        again.onBackPressed();
        assertTrue(Journey.await(() -> again.findViewById(R.id.number) != null && text(again, R.id.number).length() > 0));
        again.findViewById(R.id.events_item).performClick();
        MainActivity third = recreate(again);
        assertTrue(Journey.await(() -> third.findViewById(R.id.eventsList) != null
                && ((ListView) third.findViewById(R.id.eventsList)).getChildCount() > 0));
    }

    /** The system makes the activity again from the state it saved, as after its settings changed. */
    static MainActivity recreate(MainActivity main) {
        Bundle state = new Bundle();
        // The state the system saves before it makes the activity again.
        main.onSaveInstanceState(state);
        // The saved state goes to the new activity, as on a restart by the system.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
        Journey.idle();
        return again;
    }

    /** The platform's steps of an activity leaving the screen or coming back to it. */
    static void lifecycle(MainActivity main, String step, ReflectionHelpers.ClassParameter<?>... args) {
        // These lifecycle steps are not public Activity methods, so they are called by reflection.
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, main, step, args);
        Journey.idle();
    }

    static List<CarHistory> history(long from) {
        try {
            // History of car 100001 from the given time until now.
            return Api.getService().getCarHistory(100001L, from, System.currentTimeMillis(), TokenManager.getToken().getValue());
        } catch (Exception e) {
            // Unchecked, so that the await lambdas can call it.
            throw new AssertionError(e);
        }
    }

    @Test
    public void followJob() throws Exception {
        MainActivity main = carScreen(100001L);
        main.findViewById(R.id.btnFollow).performClick();
        Journey.idle();
        CarsRenderer renderer = main.getMapFragment().getCarsRenderer();
        assertTrue(renderer.isFollowCarMode());
        // In follow mode only the followed car's marker is on the map.
        assertEquals(Collections.singleton(100001L), MapJobsTest.markers(main));
        // Following zooms the map to 14.
        assertEquals(14, main.getMapFragment().mapView.getZoomLevel());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_follow_mode).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.toolbar).getVisibility());
        // live updates extend the track to where the marker is
        List<GeoPoint> track = renderer.getPolyline().getPoints();
        // Three points or more show that live updates have extended the track.
        assertTrue(Journey.await(() -> renderer.getPolyline().getPoints().size() >= 3));
        Screen.png(main, "follow");
        List<GeoPoint> points = renderer.getPolyline().getPoints();
        assertEquals(points.get(points.size() - 1), MapJobsTest.marker(main, 100001L).getPosition());

        // away and back: the gap is filled from the car's history
        lifecycle(main, "performPause");
        // Home: pause, then stop, the steps the platform runs.
        lifecycle(main, "performStop", from(boolean.class, false), from(String.class, "home"));
        // History after this time is the gap to fill on return.
        long away = System.currentTimeMillis();
        // Up to four waits, since one wait may end before the next fix is kept.
        for (int i = 0; i < 4 && history(away).isEmpty(); i++) { // the server keeps a fix each 30 s
            Journey.await(() -> !history(away).isEmpty());
        }
        int before = renderer.getPolyline().getPoints().size();
        lifecycle(main, "performRestart", from(boolean.class, true));
        lifecycle(main, "performResume", from(boolean.class, false), from(String.class, "back"));
        assertTrue(Journey.await(() -> renderer.getPolyline().getPoints().size() > before));
        List<GeoPoint> filled = renderer.getPolyline().getPoints();
        CarHistory newest = history(away).get(history(away).size() - 1);
        // Either the newest history point is on the track, or more than one point was added.
        assertTrue(filled.contains(new GeoPoint(newest.getLat(), newest.getLng())) || filled.size() > before + 1);

        // cancel: all the cars again
        main.findViewById(R.id.btnCancelFollow).performClick();
        // The four test cars.
        assertTrue(Journey.await(() -> MapJobsTest.markers(main).size() == 4));
        assertFalse(renderer.isFollowCarMode());
        // Leaving follow mode takes the track off the map.
        assertFalse(main.getMapFragment().mapView.getOverlays().contains(renderer.getPolyline()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void gaugesEventsNoteJob() throws Exception {
        MainActivity main = carScreen(100001L);
        main.findViewById(R.id.gauge_item).performClick();
        assertTrue(Journey.await(() -> main.findViewById(R.id.gaugesList) != null
                && ((ListView) main.findViewById(R.id.gaugesList)).getChildCount() == 2));
        Screen.png(main, "gauges");
        ListView gauges = main.findViewById(R.id.gaugesList);
        assertEquals("Fuel level", text(gauges.getChildAt(0), R.id.gaugeName));
        assertEquals("Ignition", text(gauges.getChildAt(1), R.id.gaugeName));
        assertEquals(View.GONE, main.findViewById(R.id.existGauges).getVisibility());
        main.onBackPressed();

        assertTrue(Journey.await(() -> main.findViewById(R.id.events_item) != null));
        main.findViewById(R.id.events_item).performClick();
        assertTrue(Journey.await(() -> main.findViewById(R.id.eventsList) != null && main.findViewById(R.id.eventsList).isShown()
                && ((ListView) main.findViewById(R.id.eventsList)).getChildCount() > 0));
        Screen.png(main, "events");
        ListView events = main.findViewById(R.id.eventsList);
        for (int i = 1; i < events.getCount(); i++) {
            // Events are listed newest first, by their start.
            assertTrue(((Event) events.getItemAtPosition(i - 1)).getDataFrom() >= ((Event) events.getItemAtPosition(i)).getDataFrom());
        }
        main.onBackPressed();

        assertTrue(Journey.await(() -> main.findViewById(R.id.note_item) != null));
        main.findViewById(R.id.note_item).performClick();
        assertTrue(Journey.await(() -> main.findViewById(R.id.note) != null && "Cold chain deliveries".equals(text(main, R.id.note))));
        Screen.png(main, "note");
        // Hidden, since the car has a note.
        assertEquals(View.GONE, main.findViewById(R.id.existDescription).getVisibility());
    }

    @Test
    public void noEventsNoNote() {
        MainActivity main = carScreen(100002L);
        main.findViewById(R.id.note_item).performClick();
        // The no-note text is shown for a car without a note.
        assertTrue(Journey.await(() -> main.findViewById(R.id.existDescription) != null && main.findViewById(R.id.existDescription).isShown()));
        main.onBackPressed();
        // events of a car the stores hold none of: the no-events text
        main.getNavigationHelper().setFragment(com.draralor.automap.fragments.CarEventsFragment.getInstance(100099L), false);
        assertTrue(Journey.await(() -> main.findViewById(R.id.existEvents) != null && main.findViewById(R.id.existEvents).isShown()));
    }
}
