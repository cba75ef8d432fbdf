package com.draralor.automap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.cars.CarsRenderer;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.CarFragment;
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

    private static final int CARS = 2, LAYERS = 5; // drawer positions (the header is 0)

    @Test
    public void miniDrawerSidePaneAndInlineSearch() throws Exception {
        MainActivity main = login();
        ImageView toggle = main.findViewById(R.id.toggle);
        assertEquals(R.drawable.ic_menu, icon(toggle));
        assertFalse(main.getNavigationHelper().isMenuOpened());

        toggle.performClick(); // menu: the full drawer slides over the map
        settle(main);
        assertTrue(main.getNavigationHelper().isMenuOpened());
        Screen.png(main, "tablet-menu");
        Taps.drawer(main, CARS);
        assertTrue(Journey.await(() -> Screen.texts(main).contains("Van 1")));
        settle(main);
        assertFalse(main.getNavigationHelper().isMenuOpened());
        assertTrue(main.findViewById(R.id.mLandSearchView).isShown()); // the side pane's own search
        assertEquals(R.drawable.ic_arrow_left_white_24dp, icon(toggle));
        assertTrue(Screen.texts(main).contains(main.getString(R.string.fragment_cars)));

        search(main, "truck");
        assertTrue(Journey.await(() -> !Screen.texts(main).contains("Van 1")));
        Screen.png(main, "tablet-cars");
        assertTrue(Screen.texts(main).containsAll(Arrays.asList("truck", "Truck 7")));

        toggle.performClick(); // back: the side pane closes over the map
        settle(main);
        assertNull(main.findViewById(R.id.mLandSearchView));
        assertEquals(R.drawable.ic_menu, icon(toggle));
        assertEquals("", main.getNavigationHelper().getLastFragmentTag());
        assertFalse(main.getNavigationHelper().isMenuOpened());
    }

    private static MainActivity login() {
        MainActivity main = (MainActivity) Journey.login("demo", "demo");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Journey.await(() -> StoreManager.getInstance().isStoreReady(Stores.CARS));
        settle(main);
        return main;
    }

    /** Types into the side pane's search as a user would: taps its icon, then writes. */
    private static void search(Activity main, String query) {
        View search = main.findViewById(R.id.mLandSearchView);
        search.findViewById(R.id.search_button).performClick();
        ((EditText) search.findViewById(R.id.search_src_text)).setText(query);
        Journey.idle();
    }

    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Lets the pane's slide run to its end, as the frames a screen draws meanwhile would. */
    private static void settle(Activity activity) {
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View root = activity.getWindow().getDecorView();
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        Journey.idle();
    }
}
