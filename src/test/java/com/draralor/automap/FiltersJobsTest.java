/*
 * Checks the organisation, group and tag filters end to end: each test logs in through Journey,
 * waits for a steady map, opens a drawer screen, ticks or clicks list rows, and then checks the
 * toolbar counters and the set of marker ids on the map. open(), assertMap() and row() are shared
 * by every test, and each test only acts after the screen shows an expected text, because lists
 * fill in from background work. Rows are found among the list's laid-out children, while
 * organisation() reads the adapter's items, so it also finds rows that are off screen. The tag
 * tests also read the cars screen to see that the same filter reaches that list.
 */
package com.draralor.automap;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.enums.State;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.Organization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.draralor.automap.MapJobsTest.markers;
import static com.draralor.automap.Taps.drawer;
import static com.draralor.automap.Taps.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J23-J25: organisation, group and tag filters, from the drawer to the map, its counters and the cars list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FiltersJobsTest {

    private static final int CARS = 2, ORGANIZATIONS = 3, TAGS = 6; // drawer positions (the header is 0)

    @Test
    public void organisationsJob() throws Exception {
        MainActivity main = open(ORGANIZATIONS, "City Logistics");
        Screen.png(main, "organizations");
        View logistics = row(main, R.id.mOrgsListView, "City Logistics"), taxi = row(main, R.id.mOrgsListView, "Green Taxi");
        // texts() reads visible non-empty TextViews depth-first, so the order is the checkbox's
        // name followed by the row's two numbers in layout order.
        assertEquals(Arrays.asList("City Logistics", "2", "3"), texts(logistics));
        assertEquals(Arrays.asList("Green Taxi", "1", "1"), texts(taxi));
        // The null check matters: assertNotEquals alone would also pass if only one row had no
        // colour filter.
        assertNotNull(colour(logistics));
        assertNotEquals(colour(logistics), colour(taxi));

        // Unticking City Logistics removes its three cars, which leaves only car 100004 and
        // counters 1/0/1; the toggle then offers show_all because not every organisation is shown.
        logistics.findViewById(R.id.checkBoxOrgName).performClick();
        assertMap(main, "1/0/1", 100004L);
        assertEquals(main.getString(R.string.show_all), text(main, R.id.mShowAllOrgsTV));

        logistics.findViewById(R.id.checkBoxOrgName).performClick();
        assertMap(main, "3/1/4", 100001L, 100002L, 100003L, 100004L);
        assertEquals(main.getString(R.string.hide_all), text(main, R.id.mShowAllOrgsTV));
    }

    @Test
    public void organisationRules() {
        MainActivity main = open(ORGANIZATIONS, "City Logistics");
        // hide all / show all: every organisation and group, and the toggle's text
        main.findViewById(R.id.mShowAllOrgsTV).performClick();
        // With no ids, set() builds an empty set, so the map must hold no marker at all.
        assertMap(main, "0/0/0");
        // This is awaited rather than asserted directly because the toggle's text may change only
        // after the main looper runs.
        assertTrue(Journey.await(() -> main.getString(R.string.show_all).equals(text(main, R.id.mShowAllOrgsTV))));
        // checking one organisation selects all of its groups, and only them
        row(main, R.id.mOrgsListView, "City Logistics").findViewById(R.id.checkBoxOrgName).performClick();
        assertMap(main, "2/1/3", 100001L, 100002L, 100003L);
        main.findViewById(R.id.mShowAllOrgsTV).performClick();
        assertMap(main, "3/1/4", 100001L, 100002L, 100003L, 100004L);
        assertTrue(Journey.await(() -> main.getString(R.string.hide_all).equals(text(main, R.id.mShowAllOrgsTV))));

        // search by name, any case; closing the search shows all again
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("TAXI", false);
        ListView orgs = main.findViewById(R.id.mOrgsListView);
        assertTrue(Journey.await(() -> orgs.getAdapter().getCount() == 1));
        assertEquals("Green Taxi", ((Organization) orgs.getItemAtPosition(0)).getName());
        search.collapseActionView();
        assertTrue(Journey.await(() -> orgs.getAdapter().getCount() == 2));
    }

    /** The system makes the screen again (its settings changed) while the organisations still load. */
    @Test
    public void organisationsLoadWhenTheScreenIsMadeAgain() throws Exception {
        MainActivity main = MapJobsTest.map();
        // hold() must come before the drawer opens, so the organisations' load cannot finish
        // before the screen is recreated; release() then runs it while only the new screen exists.
        Journey.hold();
        drawer(main, ORGANIZATIONS);
        // The old screen is replaced here, so the test passes only if the held load's result
        // reaches the new instance.
        MainActivity again = (MainActivity) Journey.controller(main).recreate().get();
        Journey.release();
        assertTrue(Journey.await(() -> Screen.texts(again).contains("City Logistics")));
    }

    @Test
    public void groupsJob() throws Exception {
        MainActivity main = open(ORGANIZATIONS, "City Logistics");
        // openGroups clicks the row itself, not its checkbox, which opens the groups screen
        // instead of toggling the organisation.
        openGroups(main);
        Screen.png(main, "groups");
        assertEquals(Arrays.asList("Vans", "1", "2"), texts(row(main, R.id.groupsList, "Vans")));
        assertEquals(Arrays.asList("Trucks", "1", "1"), texts(row(main, R.id.groupsList, "Trucks")));

        row(main, R.id.groupsList, "Trucks").findViewById(R.id.checkBoxGroupName).performClick();
        // Unticking Trucks hides only car 100002: 2 active, 1 inactive and 3 in total, with the
        // other three ids still on the map.
        assertMap(main, "2/1/3", 100001L, 100003L, 100004L);
        assertEquals(main.getString(R.string.show_all), text(main, R.id.showAllGroupsCheckBox));
        // live updates keep the hidden group's car off the map
        Car van = (Car) MapJobsTest.marker(main, 100001L).getRelatedObject();
        // The Car is read once from the marker, and the wait ends only when that same object's
        // lastUpdate changes, that is after a live update has been applied.
        long seen = van.getLastUpdate();
        assertTrue(Journey.await(() -> van.getLastUpdate() != seen));
        assertEquals(set(100001L, 100003L, 100004L), markers(main));

        main.onBackPressed();
        assertTrue(Journey.await(() -> row(main, R.id.mOrgsListView, "City Logistics").isShown()));
        // One of the two groups is hidden, so the organisation reports SELECTED_NOT_ALL rather
        // than SELECTED_ALL or NOT_SELECTED.
        assertEquals(State.SELECTED_NOT_ALL, organisation(main, "City Logistics").getSelected());
    }

    @Test
    public void groupRules() {
        MainActivity main = open(ORGANIZATIONS, "City Logistics");
        openGroups(main);
        Organization logistics = organisation(main, "City Logistics");
        row(main, R.id.groupsList, "Vans").findViewById(R.id.checkBoxGroupName).performClick();
        assertEquals(State.SELECTED_NOT_ALL, logistics.getSelected());
        row(main, R.id.groupsList, "Trucks").findViewById(R.id.checkBoxGroupName).performClick();
        // Unticking the last group turns the organisation to NOT_SELECTED, which leaves only Green
        // Taxi's car 100004 on the map.
        assertEquals(State.NOT_SELECTED, logistics.getSelected());
        assertMap(main, "1/0/1", 100004L);
        // the organisations' toggle hears of it: not every organisation is shown now
        assertTrue(Journey.await(() -> main.getString(R.string.show_all).equals(text(main, R.id.mShowAllOrgsTV))));

        // Pressed with no group ticked, the toggle selects them all and flips its text to
        // hide_all; pressed again, it clears them.
        main.findViewById(R.id.showAllGroupsCheckBox).performClick();
        assertEquals(State.SELECTED_ALL, logistics.getSelected());
        assertMap(main, "3/1/4", 100001L, 100002L, 100003L, 100004L);
        assertEquals(main.getString(R.string.hide_all), text(main, R.id.showAllGroupsCheckBox));
        assertTrue(Journey.await(() -> main.getString(R.string.hide_all).equals(text(main, R.id.mShowAllOrgsTV))));
        main.findViewById(R.id.showAllGroupsCheckBox).performClick();
        assertEquals(State.NOT_SELECTED, logistics.getSelected());
        assertMap(main, "1/0/1", 100004L);
    }

    @Test
    public void tagsJob() throws Exception {
        MainActivity main = open(TAGS, "Airport");
        Screen.png(main, "tags");
        assertEquals(Arrays.asList("Refrigerated", "1", "1"), texts(row(main, R.id.mTagsListView, "Refrigerated")));
        assertEquals(Arrays.asList("Long haul", "1", "1"), texts(row(main, R.id.mTagsListView, "Long haul")));
        assertEquals(Arrays.asList("Airport", "1", "0"), texts(row(main, R.id.mTagsListView, "Airport")));

        View airport = row(main, R.id.mTagsListView, "Airport");
        ListView tags = main.findViewById(R.id.mTagsListView);
        // Clicking the row item, not the checkbox, toggles Airport off: its checkbox ends
        // unchecked and car 100004 leaves the map, with counters going from 3/1/4 to 2/1/3.
        tags.performItemClick(airport, tags.getPositionForView(airport), 0);
        assertMap(main, "2/1/3", 100001L, 100002L, 100003L);
        assertFalse(((CheckBox) airport.findViewById(R.id.checkBoxTag)).isChecked());

        drawer(main, CARS);
        assertTrue(Journey.await(() -> Screen.texts(main).contains("Van 1")));
        Screen.png(main, "cars-by-tags");
        List<String> shown = Screen.texts(main);
        assertTrue(shown.containsAll(Arrays.asList("Van 1", "Truck 7", "Van 2")));
        // The cars list follows the same tag filter as the map, so Taxi 12 is missing there too.
        assertFalse(shown.contains("Taxi 12"));
    }

    @Test
    public void emptyTagSelectionShowsNoCar() {
        MainActivity main = open(TAGS, "Airport");
        // Every tag starts ticked, so this press unticks all of them and no car matches.
        main.findViewById(R.id.toggleAllTags).performClick();
        assertMap(main, "0/0/0");
        drawer(main, CARS);
        // No car name is expected here, so the show_inactive text is what signals that the cars
        // screen has been drawn.
        assertTrue(Journey.await(() -> Screen.texts(main).contains(main.getString(R.string.show_inactive))));
        assertFalse(Screen.texts(main).contains("Van 1"));
        assertTrue(markers(main).isEmpty());

        // back on the tags, none is ticked; ticking all of them lifts the filter
        drawer(main, TAGS);
        assertTrue(Journey.await(() -> Screen.texts(main).contains("Airport")));
        assertFalse(((CheckBox) row(main, R.id.mTagsListView, "Airport").findViewById(R.id.checkBoxTag)).isChecked());
        assertEquals(main.getString(R.string.show_all), text(main, R.id.toggleAllTags));
        main.findViewById(R.id.toggleAllTags).performClick();
        assertMap(main, "3/1/4", 100001L, 100002L, 100003L, 100004L);
        // Ticking every tag lifts the filter, and MainActivity keeps null rather than a full list
        // of tag ids.
        assertNull(main.getCarsTagIds());
    }

    @Test
    public void tagsLoadAgainAfterAFailure() {
        MainActivity main = MapJobsTest.map();
        // the server fails the tags once: the next visit to the tags loads them
        System.setProperty("trackserver.fail", "/cars/tags");
        try {
            drawer(main, TAGS);
            // The view may not exist yet when the screen opens, so it is null-checked first; an
            // adapter being set marks the end of the failed load.
            assertTrue(Journey.await(() -> main.findViewById(R.id.mTagsListView) != null
                    && ((ListView) main.findViewById(R.id.mTagsListView)).getAdapter() != null));
        } finally {
            System.clearProperty("trackserver.fail");
        }
        assertFalse(Screen.texts(main).contains("Airport"));
        drawer(main, CARS);
        assertTrue(Journey.await(() -> Screen.texts(main).contains("Van 1")));
        drawer(main, TAGS);
        assertTrue(Journey.await(() -> Screen.texts(main).contains("Airport")));
    }

    private static MainActivity open(int drawerPosition, String shown) {
        MainActivity main = (MainActivity) Journey.login("demo", "demo");
        // awaitSteady needs this to hold for ten polls in a row, so a brief full map just before a
        // redraw does not count.
        assertTrue(Journey.awaitSteady(() -> markers(main).size() == 4 && "3/1/4".equals(counters(main))));
        drawer(main, drawerPosition);
        assertTrue(Journey.await(() -> Screen.texts(main).contains(shown)));
        return main;
    }

    private static void openGroups(MainActivity main) {
        ListView orgs = main.findViewById(R.id.mOrgsListView);
        View row = row(main, R.id.mOrgsListView, "City Logistics");
        orgs.performItemClick(row, orgs.getPositionForView(row), 0);
        assertTrue(Journey.await(() -> Screen.texts(main).contains("Trucks")));
    }

    private static void assertMap(MainActivity main, String counters, Long... glonassIds) {
        Set<Long> expected = set(glonassIds);
        // The await's result is ignored on purpose: the asserts that follow report the actual
        // counters and markers when the wait times out.
        Journey.await(() -> counters.equals(counters(main)) && expected.equals(markers(main)));
        assertEquals(counters, counters(main));
        assertEquals(expected, markers(main));
    }

    private static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /** The map's toolbar counters active/inactive/total. */
    private static String counters(Activity a) {
        // For example, with three active cars, one inactive car and four in total this gives
        // "3/1/4".
        return text(a, R.id.textViewActive) + "/" + text(a, R.id.textViewInactive) + "/" + text(a, R.id.textViewTotal);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Organization organisation(Activity a, String name) {
        ListView orgs = a.findViewById(R.id.mOrgsListView);
        for (int i = 0; i < orgs.getCount(); i++) {
            // The adapter's items are scanned, so off-screen rows count too; an unknown name fails
            // the test with that name.
            if (((Organization) orgs.getItemAtPosition(i)).getName().equals(name)) return (Organization) orgs.getItemAtPosition(i);
        }
        throw new AssertionError(name);
    }

    private static Object colour(View orgRow) {
        // Index 0 of getCompoundDrawables is the left drawable, whose colour filter carries the
        // organisation's tint.
        return ((CheckBox) orgRow.findViewById(R.id.checkBoxOrgName)).getCompoundDrawables()[0].getColorFilter();
    }

    /** The row of a list whose checkbox reads {@code name}. */
    private static View row(Activity a, int listId, String name) {
        ListView list = a.findViewById(listId);
        // getChildCount covers only the rows laid out on screen, so the wanted row must be
        // visible; a missing name fails the test with that name.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), CheckBox.class).getText().toString().equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError(name);
    }

    private static List<String> texts(View row) {
        List<String> texts = new ArrayList<>();
        collect(row, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Invisible or gone views and all of their children are skipped, so hidden counters never
        // appear in the list.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
