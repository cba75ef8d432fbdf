/*
 * Runs the app on an extra-large landscape screen with native graphics. The tests cover the mini
 * drawer and side pane, the pane's own search, and rotation keeping the map and a followed car's
 * track. Each test signs in through login(), which dismisses the latest alert dialog, waits for
 * the cars store and settles. State is then driven by clicks followed by settle(), which idles the
 * main looper and draws frames so slides finish. rotate() changes qualifiers and delivers a
 * configuration change to the same MainActivity instance, so callers keep using the one they hold.
 */
package com.draralor.automap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.cars.CarsRenderer;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.CarFragment;
import com.draralor.automap.osmdroid.Layers.MyTilesOverlay;
import com.draralor.automap.stores.StoreManager;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J29: the tablet layout (a large landscape screen): mini drawer and side pane, inline search, rotation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class TabletJobsTest {

    /**
     * Positions are counted as Taps.drawer expects, so Cars is at 2 and the layers screen at 5.
     */
    private static final int CARS = 2, LAYERS = 5; // drawer positions (the header is 0)

    @Test
    public void miniDrawerSidePaneAndInlineSearch() throws Exception {
        MainActivity main = login();
        ImageView toggle = main.findViewById(R.id.toggle);
        // icon() compares resource ids, so the closed state shows the menu icon and the open pane
        // shows the left arrow.
        assertEquals(R.drawable.ic_menu, icon(toggle));
        assertFalse(main.getNavigationHelper().isMenuOpened());

        toggle.performClick(); // menu: the full drawer slides over the map
        // The drawer's slide runs on the main looper; isMenuOpened only reports true once settle()
        // has let it finish.
        settle(main);
        assertTrue(main.getNavigationHelper().isMenuOpened());
        Screen.png(main, "tablet-menu");
        Taps.drawer(main, CARS);
        // The cars list fills asynchronously, so the test polls until "Van 1" is among the
        // screen's texts.
        assertTrue(Journey.await(() -> Screen.texts(main).contains("Van 1")));
        settle(main);
        assertFalse(main.getNavigationHelper().isMenuOpened());
        assertTrue(main.findViewById(R.id.mLandSearchView).isShown()); // the side pane's own search
        assertEquals(R.drawable.ic_arrow_left_white_24dp, icon(toggle));
        assertTrue(Screen.texts(main).contains(main.getString(R.string.fragment_cars)));

        // The typed query itself appears among the screen's texts, which is why "truck" is
        // expected alongside "Truck 7".
        search(main, "truck");
        assertTrue(Journey.await(() -> !Screen.texts(main).contains("Van 1")));
        Screen.png(main, "tablet-cars");
        assertTrue(Screen.texts(main).containsAll(Arrays.asList("truck", "Truck 7")));

        toggle.performClick(); // back: the side pane closes over the map
        settle(main);
        // The side pane's search view exists only while the pane is open; after it closes the
        // lookup gives null.
        assertNull(main.findViewById(R.id.mLandSearchView));
        assertEquals(R.drawable.ic_menu, icon(toggle));
        // An empty last fragment tag means no screen is left on top of the map.
        assertEquals("", main.getNavigationHelper().getLastFragmentTag());
        assertFalse(main.getNavigationHelper().isMenuOpened());

        RecyclerView mini = miniDrawer(main); // its icons open the screens with the pane closed: the last is About
        // findViewHolderForAdapterPosition returns only laid-out holders, so this relies on the
        // settles above having drawn the mini drawer. The last position is About.
        mini.findViewHolderForAdapterPosition(mini.getAdapter().getItemCount() - 1).itemView.performClick();
        settle(main);
        Screen.png(main, "tablet-about");
        assertTrue(Screen.texts(main).containsAll(Arrays.asList(main.getString(R.string.about), "Версия 1.15 (63)")));
        assertFalse(main.getNavigationHelper().isMenuOpened());
    }

    @Test
    public void rotationKeepsTheMapAndMovesThePane() throws Exception {
        // the app's queued tasks wait behind the login's and a slow one, as on a slow network, till a layer is ticked
        Semaphore slow = new Semaphore(0);
        // The serial executor runs one task at a time. This runnable queues a task that blocks on
        // a semaphore with 0 permits, so every app task queued after it waits. slow.release()
        // below adds 1 permit and unblocks the queue.
        MainActivity main = login(() -> AsyncTask.SERIAL_EXECUTOR.execute(slow::acquireUninterruptibly));
        main.findViewById(R.id.toggle).performClick();
        settle(main);
        Taps.drawer(main, LAYERS);
        ListView groups = main.findViewById(R.id.listView);
        // The layers screen lists two groups; position 0 is Infrastructure.
        assertTrue(Journey.await(() -> groups.getChildCount() == 2));
        groups.performItemClick(groups.getChildAt(0), 0, 0); // Infrastructure
        assertTrue(Journey.await(() -> main.findViewById(R.id.checkBoxLayerName) != null));
        // The checkbox sits two levels below the layers ListView, so its grandparent is that list.
        ListView layers = (ListView) main.findViewById(R.id.checkBoxLayerName).getParent().getParent();
        // Taken before the tick so the await below can tell that the map has moved.
        IGeoPoint before = main.getMapFragment().mapView.getMapCenter();
        layers.performItemClick(layers.getChildAt(0), 0, 0); // Fuel stations: the map moves to it
        slow.release();
        // Both conditions are needed: the tiles overlay is first in the overlays and the centre
        // differs from the one recorded before.
        assertTrue(Journey.await(() -> layersDrawn(main) && !before.equals(main.getMapFragment().mapView.getMapCenter())));
        main.findViewById(R.id.btnZoomIn).performClick();
        settle(main);
        IGeoPoint centre = main.getMapFragment().mapView.getMapCenter();
        // The centre and zoom after zooming in are the reference both rotations are checked
        // against.
        int zoom = main.getMapFragment().mapView.getZoomLevel();

        rotate(main, "+port"); // a handset's layout: no side pane, the list over the map
        Screen.png(main, "tablet-port");
        // The portrait layout has no toggle, so the lookup gives null, and the main container
        // holds the list over the map.
        assertNull(main.findViewById(R.id.toggle));
        assertTrue(main.findViewById(R.id.mainContainer).isShown());
        assertTrue(Screen.texts(main).containsAll(Arrays.asList("Infrastructure", "Fuel stations")));
        assertMap(main, centre, zoom);
        // Popping the group's layers means the landscape pane below shows the group list again.
        main.onBackPressed(); // the group's layers give way to the groups

        rotate(main, "+land");
        Screen.png(main, "tablet-land");
        assertTrue(main.findViewById(R.id.toggle).isShown());
        assertFalse(main.findViewById(R.id.mainContainer).isShown());
        assertTrue(Screen.texts(main).containsAll(Arrays.asList("Слои", "Infrastructure", "City services", "3")));
        assertMap(main, centre, zoom);
    }

    @Test
    public void rotationKeepsTheFollowedTrack() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class); // Robolectric starts no providers
        MainActivity main = login();
        main.getNavigationHelper().setFragment(CarFragment.newInstance(1L), true); // as the bubble's More does
        // the car screen's phone and address come in after its details; leaving before them would crash
        assertTrue(Journey.await(() -> Screen.texts(main).containsAll(Arrays.asList("A101MM Van 1", "+7 901 111-22-33"))
                && ((TextView) main.findViewById(R.id.address)).length() > 0));
        CarJobsTest.photo(main); // and Picasso's answer on its photo, if one comes
        main.findViewById(R.id.btnFollow).performClick();
        CarsRenderer cars = main.getMapFragment().getCarsRenderer();
        assertTrue(Journey.await(() -> cars.getPolyline().getPoints().size() >= 3)); // live updates draw the track
        // Copied, so points added by later live updates do not change the reference.
        List<GeoPoint> track = new ArrayList<>(cars.getPolyline().getPoints());
        GeoPoint start = cars.getStartPathFollowedCarMarker().getPosition();

        for (String orientation : new String[]{"+port", "+land"}) {
            rotate(main, orientation);
            CarsRenderer now = main.getMapFragment().getCarsRenderer();
            assertTrue(now.isFollowCarMode());
            assertEquals(Long.valueOf(1L), now.getFollowCar().getId());
            // Only a prefix is compared, since updates may add points meanwhile. With 3 points
            // before, a track of 5 after must start with the same 3.
            assertEquals(track, now.getPolyline().getPoints().subList(0, track.size()));
            assertEquals(start, now.getStartPathFollowedCarMarker().getPosition());
            // The track must still be drawn, so the polyline is among the current map's overlays.
            assertTrue(main.getMapFragment().mapView.getOverlays().contains(now.getPolyline()));
            assertTrue(main.findViewById(R.id.toolbar_follow_mode).isShown());
        }
        Screen.png(main, "tablet-follow");
    }

    private static boolean layersDrawn(MainActivity main) {
        // The layers count as drawn once a MyTilesOverlay is the first overlay.
        return main.getMapFragment().mapView.getOverlays().get(0) instanceof MyTilesOverlay;
    }

    private static void assertMap(MainActivity main, IGeoPoint centre, int zoom) {
        MapView map = main.getMapFragment().mapView;
        // A tolerance of 1e-4 degrees absorbs the small drift from re-layout at a new screen size.
        assertEquals(centre.getLatitude(), map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(centre.getLongitude(), map.getMapCenter().getLongitude(), 1e-4);
        assertEquals(zoom, map.getZoomLevel());
        assertTrue(layersDrawn(main));
    }

    /** Turns the screen as the system does: MainActivity handles the orientation change itself. */
    private static void rotate(MainActivity main, String orientation) {
        // The "+" prefix merges the orientation into the current qualifiers, so xlarge is kept.
        RuntimeEnvironment.setQualifiers(orientation);
        Journey.controller(main).configurationChange();
        settle(main);
    }

    private static RecyclerView miniDrawer(Activity main) {
        // The mini drawer is the toggle's parent; its RecyclerView is found inside it.
        ViewGroup mini = (ViewGroup) main.findViewById(R.id.toggle).getParent();
        return Taps.find(mini, RecyclerView.class);
    }

    private static MainActivity login() {
        return login(() -> { });
    }

    private static MainActivity login(Runnable signingIn) {
        MainActivity main = (MainActivity) Journey.login("demo", "demo", signingIn);
        // The latest alert dialog shown after signing in is dismissed before waiting for the cars
        // store.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Journey.await(() -> StoreManager.getInstance().isStoreReady(Stores.CARS));
        settle(main);
        return main;
    }

    /** Types into the side pane's search as a user would: taps its icon, then writes. */
    private static void search(Activity main, String query) {
        View search = main.findViewById(R.id.mLandSearchView);
        // The search button expands the search view, then the query is set on its text field.
        search.findViewById(R.id.search_button).performClick();
        ((EditText) search.findViewById(R.id.search_src_text)).setText(query);
        Journey.idle();
    }

    private static int icon(ImageView view) {
        // getCreatedFromResId gives the drawable resource the image was loaded from, so it matches
        // R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Lets the pane's slide run to its end, as the frames a screen draws meanwhile would. */
    private static void settle(Activity activity) {
        // Two rounds: each idles one second of looper time, then draws the root into a throwaway
        // bitmap of the window's size so draw-driven steps of the slide run. The final idle drains
        // what the last draw posted.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View root = activity.getWindow().getDecorView();
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        Journey.idle();
    }
}
