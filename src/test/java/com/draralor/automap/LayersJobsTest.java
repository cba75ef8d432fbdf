/*
 * Drives the main screen under Robolectric to check map layers. It covers the drawer's layer
 * groups and their counts, checking and unchecking a layer, the WMS tile overlay that layer adds,
 * objects found by a tap on the map with their details, and the URL and request the layers
 * produce. Every test starts from login(), which signs in as demo and waits for the groups store
 * and the four car markers. withLayers() then checks layers through the drawer and parks the map.
 * The view helpers share one walk: all() flattens the tree, texts() reads a row, row() finds a
 * list row by text, and click() taps it as a list item.
 */
package com.draralor.automap;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;


import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.layers.GroupLayer;
import com.draralor.automap.models.layers.LayerObjectsRequest;
import com.draralor.automap.models.storeModels.GroupLayers;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.osmdroid.Layers.MyTilesOverlay;
import com.draralor.automap.osmdroid.Layers.WMSTileSource;
import com.draralor.automap.stores.StoreManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.draralor.automap.Taps.drawer;
import static com.draralor.automap.Taps.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J26 map layers from the drawer, J27 the objects found by a tap on the map and their details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayersJobsTest {

    /**
     * Index handed to drawer() for the layers entry, counted with the header as zero; each test
     * that opens the groups goes through this value, so a reordered drawer needs only this number
     * changed.
     */
    private static final int LAYERS = 5; // drawer position (the header is 0)

    /**
     * One pass through the whole job: groups with counts, a group opened and its fuel layer
     * checked, the map fitted to the layer with the WMS overlay first, counts updated, tile URL
     * and a real tile checked, then the layer unchecked and its overlay gone from the map.
     */
    @Test
    public void layersJob() throws Exception {
        // a device's storage is mounted; osmdroid's downloader hands its tiles on through the disk cache
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = login();
        drawer(main, LAYERS);
        assertTrue(Journey.await(() -> Screen.texts(main).contains("Infrastructure")));
        Screen.png(main, "layer-groups");
        // Each group row shows its name and two numbers; with nothing checked Infrastructure reads
        // 0 and 1, and once its fuel layer is checked it reads 1 and 1, so the first number
        // follows the group's checked layers.
        assertEquals(Arrays.asList("Infrastructure", "0", "1"), texts(row(main, "Infrastructure")));
        assertEquals(Arrays.asList("City services", "0", "1"), texts(row(main, "City services")));
        // the groups the screen keeps in its saved state come back whole, each group layer with its id
        List<GroupLayers> groups = StoreManager.getInstance().getStore(Stores.GROUPS_LAYERS).getAll();
        // Round-trips the store's groups as saved state does: writeTypedList, then
        // setDataPosition(0) to rewind before createTypedArrayList with the same CREATOR; without
        // the rewind the read would start after the written data.
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(groups);
        parcel.setDataPosition(0);
        GroupLayer kept = parcel.createTypedArrayList(GroupLayers.CREATOR).get(0).getGroupLayers().get(0);
        assertEquals(groups.get(0).getGroupLayers().get(0).getId(), kept.getId());
        // Besides matching the original, the parcelled id is pinned to 1, the first layer of the
        // first group, so a CREATOR that drops the id to null or zero fails here.
        assertEquals(Long.valueOf(1), kept.getId());

        click(main, "Infrastructure");
        Screen.png(main, "layers");
        click(main, "Fuel stations");
        CheckBox fuel = find(row(main, "Fuel stations"), CheckBox.class);
        assertTrue(fuel.isChecked());
        // E6 bounds are degrees times a million: the north edge must reach at least 59936000
        // (59.936) and the south edge at most 55738000 (55.738), so the whole layer extent is on
        // screen.
        MapView map = main.getMapFragment().mapView;
        // the layer's extent (Moscow to St Petersburg) is shown
        assertTrue(Journey.await(() -> map.getBoundingBox().getLatNorthE6() >= 59936000 && map.getBoundingBox().getLatSouthE6() <= 55738000));
        // the WMS overlay, drawn in the background, lies under the markers and asks for the layer's tiles
        assertTrue(Journey.await(() -> map.getOverlays().get(0) instanceof MyTilesOverlay));
        // Kept by reference so the end of the test can prove this very overlay leaves the map; the
        // size check needs at least one other overlay besides it.
        Overlay wms = map.getOverlays().get(0);
        assertTrue(map.getOverlays().size() > 1);

        // The first back press returns to the groups, where Infrastructure's count has risen to 1;
        // the second returns to the map.
        main.onBackPressed();
        assertTrue(Journey.await(() -> texts(row(main, "Infrastructure")).equals(Arrays.asList("Infrastructure", "1", "1"))));
        main.onBackPressed();
        Journey.idle();
        // Any tile's URL carries the checked layer and its style as neighbouring parameters, so
        // one sample tile is enough; wms() reads the provider from overlay 0.
        assertTrue(((WMSTileSource) wms(map).getTileSource()).getTileURLString(new MapTile(1, 1, 0)).contains("layers=automap:fuel_stations&styles=fuel_point&"));
        // a downloaded tile of the map's centre reaches the overlay's cache
        IGeoPoint c = map.getMapCenter();
        // LatLongToPixelXY gives the centre's pixel in the whole world map at the current zoom;
        // integer division by the tile size turns it into the column and row of the tile under the
        // centre.
        Point px = TileSystem.LatLongToPixelXY(c.getLatitude(), c.getLongitude(), map.getZoomLevel(), null);
        MapTile centre = new MapTile(map.getZoomLevel(), px.x / TileSystem.getTileSize(), px.y / TileSystem.getTileSize());
        MapTileProviderBase tiles = wms(map);
        // getMapTile returns a drawable only for a tile already held by the provider, so a
        // non-null result is taken as the tile having been downloaded and passed on to the
        // overlay.
        assertTrue(Journey.await(() -> tiles.getMapTile(centre) != null));
        Screen.png(main, "layers-map");

        // Unchecking the same layer the same way must remove the kept overlay and leave no other
        // MyTilesOverlay on the map.
        drawer(main, LAYERS);
        click(main, "Infrastructure");
        click(main, "Fuel stations");
        assertFalse(find(row(main, "Fuel stations"), CheckBox.class).isChecked());
        assertTrue(Journey.await(() -> !map.getOverlays().contains(wms)));
        for (Overlay o : map.getOverlays()) assertFalse(o instanceof MyTilesOverlay);
    }

    /** The system makes the screen again (its settings changed) while the layer groups still load. */
    @Test
    public void layerGroupsLoadWhenTheScreenIsMadeAgain() throws Exception {
        MainActivity main = login();
        Journey.hold();
        drawer(main, LAYERS);
        MainActivity again = (MainActivity) Journey.controller(main).recreate().get();
        Journey.release();
        assertTrue(Journey.await(() -> Screen.texts(again).contains("Infrastructure")));
    }

    @Test
    public void tapOnLayersFindsObjects() throws Exception {
        // Both layers are checked and the map sits over the point, so the tap lands on the fuel
        // station with the parking lot nearby.
        MainActivity main = withLayers("Infrastructure/Fuel stations", "City services/Parking lots");
        tap(main, 55.738, 37.608); // Station Lenivka, Depot lot 0.7 km away
        assertTrue(Journey.await(() -> main.findViewById(R.id.btnMore) != null && main.findViewById(R.id.btnMore).isShown()));
        Screen.png(main, "layer-bubble");
        assertEquals("Station Lenivka", text(main, R.id.layerName));
        // The bubble names the found object and shows 1 in its count field.
        assertEquals("1", text(main, R.id.foundLayersCount));

        // Clearing the toasts first means the wait can only succeed on a toast raised by the
        // second tap.
        ShadowToast.reset();
        tap(main, 55.60, 37.90); // nothing there
        assertTrue(Journey.await(() -> ShadowToast.getLatestToast() != null));
        assertEquals(main.getString(R.string.layers_objects_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreShowsObjectDetails() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class); // Robolectric starts no providers
        MainActivity main = withLayers("Infrastructure/Fuel stations", "City services/Parking lots");
        tap(main, 55.738, 37.608);
        assertTrue(Journey.await(() -> main.findViewById(R.id.btnMore) != null && main.findViewById(R.id.btnMore).isShown()));
        main.findViewById(R.id.btnMore).performClick();
        SliderLayout slider = main.findViewById(R.id.slider);
        assertTrue(Journey.await(() -> main.findViewById(R.id.slider) != null && main.findViewById(R.id.slider).isShown()));
        assertTrue(Journey.await(() -> { // a photo came through Picasso, batched for 200 ms of the paused clock
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            for (View v : all(main.findViewById(R.id.slider))) if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) return true;
            return false;
        }));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // Picasso fades it in
        Screen.png(main, "layer-object");
        assertEquals("Station Lenivka", text(main, R.id.objectNameField));
        List<String> shown = Screen.texts(main);
        // The object's attributes and values are listed, other found layers appear as capitalised
        // titles with their objects, and the attribute Название is not among the shown texts while
        // the name is checked in its own field.
        assertTrue(shown.containsAll(Arrays.asList("Бренд", "Lukoil", "Часы работы", "24/7", "PARKING LOTS", "Depot lot")));
        assertFalse(shown.contains("Название"));
        // This object's slider shows its pager indicator.
        assertEquals(PagerIndicator.IndicatorVisibility.Visible, ((SliderLayout) main.findViewById(R.id.slider)).getPagerIndicator().getIndicatorVisibility());

        // a found object of another layer shows in its place
        LinearLayout list = main.findViewById(R.id.layersList);
        // Clicks every text view in the found-layers list that reads Depot lot; there is no break,
        // so each matching view is clicked.
        for (View v : all(list)) if (v instanceof TextView && "Depot lot".equals(((TextView) v).getText().toString())) v.performClick();
        assertTrue(Journey.await(() -> "Depot lot".equals(text(main, R.id.objectNameField))));
        Screen.png(main, "layer-object-2");
        // The second object's page lists its own attributes and, under the fuel layer's title, the
        // first object as the other one found; its slider ends up GONE.
        assertTrue(Screen.texts(main).containsAll(Arrays.asList("Мест", "40", "Платная", "no", "FUEL STATIONS", "Station Lenivka")));
        assertTrue(Journey.await(() -> main.findViewById(R.id.slider).getVisibility() == View.GONE));
    }

    @Test
    public void wmsUrlAndObjectRequestRules() throws Exception {
        MainActivity main = withLayers("Infrastructure/Fuel stations", "City services/Parking lots");
        MapView map = main.getMapFragment().mapView;
        // one GetMap for both layers, their styles in the same order; a tile appends its box in metres
        String url = ((WMSTileSource) wms(map).getTileSource()).getTileURLString(new MapTile(1, 1, 0));
        // Worked tile: MapTile(1, 1, 0) is zoom 1, column 1, row 0, the north-east quarter, so in
        // spherical Mercator metres its box runs from 0,0 to half the world's width,
        // 20037508.342789244, on both axes. Both layers sit in one GetMap with their styles in the
        // same order, and the token is read from TokenManager at call time.
        assertEquals(TestServer.URL + "/geoportal/service/wms?service=WMS&request=GetMap&version=1.1.1"
                + "&layers=automap:fuel_stations,automap:parking&styles=fuel_point,parking_area&format=image/png&transparent=true"
                + "&height=512&width=512&srs=EPSG:900913&token=" + TokenManager.getToken().getValue()
                + "&bbox=0.0,0.0,2.0037508342789244E7,2.0037508342789244E7", url);

        // the request carries the layers, the view's size, its extent in degrees and the tap in pixels
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12.5f, 40f, 0);
        // Gson turns the request into the JSON tree it is sent as, so the checks below read the
        // field names the server receives.
        JsonObject sent = new Gson().toJsonTree(new LayerObjectsRequest(Arrays.asList(1L, 2L), map, tap)).getAsJsonObject();
        BoundingBoxE6 box = map.getBoundingBox();
        assertEquals("[1,2]", sent.get("layersId").toString());
        assertEquals(map.getMeasuredWidth(), sent.getAsJsonObject("size").get("width").getAsInt());
        assertEquals(map.getMeasuredHeight(), sent.getAsJsonObject("size").get("height").getAsInt());
        JsonObject extent = sent.getAsJsonObject("extent");
        // Corners use north for latitude and east for longitude, in degrees: the box's E6 integers
        // divided by 1E6, so 55738000 becomes 55.738; south-west takes the south and west edges,
        // north-east the other two.
        assertEquals(box.getLatSouthE6() / 1E6, extent.getAsJsonObject("southWest").get("north").getAsDouble(), 1e-9);
        assertEquals(box.getLonWestE6() / 1E6, extent.getAsJsonObject("southWest").get("east").getAsDouble(), 1e-9);
        assertEquals(box.getLatNorthE6() / 1E6, extent.getAsJsonObject("northEast").get("north").getAsDouble(), 1e-9);
        assertEquals(box.getLonEastE6() / 1E6, extent.getAsJsonObject("northEast").get("east").getAsDouble(), 1e-9);
        // The tap's pixel coordinates go through unchanged, with zero tolerance, the 0.5 of 12.5
        // kept.
        assertEquals(12.5, sent.getAsJsonObject("point").get("x").getAsDouble(), 0);
        assertEquals(40, sent.getAsJsonObject("point").get("y").getAsDouble(), 0);
    }

    /**
     * Waits for both the groups store and the four car markers, so every test finds the drawer's
     * data loaded and the map settled before it acts.
     */
    private static MainActivity login() {
        MainActivity main = (MainActivity) Journey.login("demo", "demo");
        assertTrue(Journey.await(() -> StoreManager.getInstance().isStoreReady(Stores.GROUPS_LAYERS)
                && MapJobsTest.markers(main).size() == 4));
        return main;
    }

    /** Checks the layers given as group/layer from the drawer, then goes back to the map at zoom 10 over Moscow. */
    private static MainActivity withLayers(String... groupLayers) {
        MainActivity main = login();
        // Each name is split at its slash: the part before picks the group row, the part after the
        // layer row; a name with no slash fails on index 1.
        for (String gl : groupLayers) {
            drawer(main, LAYERS);
            assertTrue(Journey.await(() -> Screen.texts(main).contains(gl.split("/")[0])));
            click(main, gl.split("/")[0]);
            click(main, gl.split("/")[1]);
            // Two back presses leave the layer list and then the group list, so the next pass
            // opens the drawer again from the map.
            main.onBackPressed();
            main.onBackPressed();
            Journey.idle();
        }
        MapView map = main.getMapFragment().mapView;
        // A fixed zoom and centre put the test objects in view, so later taps and pixel
        // conversions land on known places.
        map.getController().setZoom(10);
        map.getController().setCenter(new GeoPoint(55.74, 37.61));
        Journey.idle();
        return main;
    }

    /** Taps the row of a group or layer list that shows the name. */
    private static void click(MainActivity main, String name) {
        // The row's parent must be a ListView, which row() guarantees; performItemClick with the
        // row's adapter position runs the list's item listener as a real tap would.
        assertTrue(Journey.await(() -> Screen.texts(main).contains(name)));
        View row = row(main, name);
        ListView list = (ListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        Journey.idle();
    }

    /** A single tap on the map at the point, as a finger would make it. */
    private static void tap(MainActivity main, double lat, double lon) {
        MapView map = main.getMapFragment().mapView;
        // The point is converted to pixels through the map's current projection, so the map must
        // already be centred and zoomed as the caller wants.
        Point p = map.getProjection().toPixels(new GeoPoint(lat, lon), null);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Idling the main looper 500 ms runs past the double-tap timeout, so the map's gesture
        // detector confirms a single tap before the caller looks.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** The tile provider of the map's WMS overlay, the first overlay. */
    private static MapTileProviderBase wms(MapView map) throws Exception {
        // TilesOverlay's private mTileProvider field is read by reflection; overlay 0 must be a
        // TilesOverlay or a subclass, or Field.get throws.
        Field provider = TilesOverlay.class.getDeclaredField("mTileProvider");
        provider.setAccessible(true);
        return (MapTileProviderBase) provider.get(map.getOverlays().get(0));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The shown row of a list on screen that holds the text. */
    private static View row(Activity a, String name) {
        // Depth-first over the whole decor view, returns the first visible direct child of a
        // ListView whose texts include the name; texts() matches whole strings, so a partial name
        // finds nothing and ends in an AssertionError carrying that name.
        for (View v : all(a.getWindow().getDecorView())) {
            if (v.getParent() instanceof ListView && v.isShown() && texts(v).contains(name)) return v;
        }
        throw new AssertionError(name);
    }

    private static List<String> texts(View row) {
        List<String> texts = new ArrayList<>();
        // Collects in tree order the text of every shown, non-empty TextView under the row, the
        // row included, so a group row yields its name, then its two numbers.
        for (View v : all(row)) if (v.isShown() && v instanceof TextView && ((TextView) v).length() > 0) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    private static List<View> all(View view) {
        // The view itself comes first, then each child's subtree by recursion, giving a pre-order
        // list; List.of rejects null, so a null view throws.
        List<View> views = new ArrayList<>(List.of(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.addAll(all(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }
}
