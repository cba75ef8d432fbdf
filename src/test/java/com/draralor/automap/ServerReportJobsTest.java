package com.draralor.automap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.fragments.CarFragment;
import com.draralor.automap.fragments.CarReportsFragment;
import com.draralor.automap.fragments.CommonReportFragment;
import com.draralor.automap.fragments.JReportParamValuesFragment_;
import com.draralor.automap.fragments.JReportResultLoadingFragment_;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.fragments.JReportResultLoadingFragment;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.stores.StoreManager;
import com.draralor.automap.webSocket.WebSocket;
import com.squareup.picasso.PicassoProvider;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.draralor.automap.Taps.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20-J22: the server's reports, from the car screen and the drawer, their parameter form and the PDF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerReportJobsTest {

    private MainActivity main;
    /**
     * The WebSocket threads started by the last Create. create() waits for all of them to end
     * before the next tap.
     */
    private Set<Thread> connection = new HashSet<>(); // the last report's WebSocket threads

    /** J20: the car's reports; the car is filled in, a report with only the car is made at once, other hidden parameters refuse it. */
    @Test
    public void carReportsJob() throws Exception {
        main = (MainActivity) Journey.login("demo", "demo");
        Robolectric.setupContentProvider(PicassoProvider.class); // Robolectric starts no providers
        Journey.await(() -> StoreManager.getInstance().isStoreReady(Stores.CARS));
        main.getNavigationHelper().setFragment(CarFragment.newInstance(1L), true);
        // shown() is null until the car screen's view is attached and visible, which makes it
        // usable as the wait condition.
        Journey.await(() -> shown(R.id.report_item) != null);
        shown(R.id.report_item).performClick();
        Journey.await(() -> rows(R.id.mReportsListView) != null);
        Screen.png(main, "car-reports");
        assertEquals(Arrays.asList("Car trips", "Car passport", "Driver shifts"), rows(R.id.mReportsListView));
        search("PASS");
        assertEquals(Arrays.asList("Car passport"), rows(R.id.mReportsListView));

        // Robolectric filters at once, so the tap's closing of the search would reset the rows under it
        search("");
        tapRow(R.id.mReportsListView, "Car passport");
        Activity pdf = pdf();
        // The viewer's title is the report's name, and its file is that name plus ".pdf".
        assertEquals(Arrays.asList("Car passport", "Car passport.pdf"), Arrays.asList(pdf.getTitle().toString(), file(pdf).getName()));
        assertTrue(text(pdf).contains("Car: Van 1 (A101MM)"));
        back(pdf); // the viewer's return leaves the loading screen: the list is shown again
        assertTrue(top() instanceof CarReportsFragment);

        tapRow(R.id.mReportsListView, "Driver shifts");
        // This report has hidden parameters besides the car, so it is refused on the spot: the
        // list stays on top and a toast explains.
        assertTrue(Journey.await(() -> top() instanceof CarReportsFragment));
        assertEquals(main.getString(R.string.incorrect_jreport), ShadowToast.getTextOfLatestToast());

        // a form with the car and a period survives the activity's recreation and is still made for this car
        tapRow(R.id.mReportsListView, "Car trips");
        Journey.await(() -> shown(R.id.createReportBtn) != null && shown(R.id.createReportBtn).isEnabled());
        Screen.png(main, "car-report-form");
        List<String> period = texts(R.id.reportFieldsLayout);
        assertEquals(6, period.size()); // from and till, date and time each: no field for the car
        // The six period texts are kept so they can be compared after the activity is made again.
        recreate();
        assertEquals(period, texts(R.id.reportFieldsLayout));
        assertTrue(shown(R.id.createReportBtn).isEnabled());
        create();
        assertTrue(text(pdf()).contains("Car: Van 1 (A101MM)"));
    }

    /** The system makes the screen again (its settings changed) while the car's reports still load. */
    @Test
    public void carReportsLoadWhenTheScreenIsMadeAgain() throws Exception {
        main = CarJobsTest.carScreen(100001L);
        Journey.hold();
        // The tap comes before the recreation, and the rows are only awaited after it, so the
        // loaded list must reach the new activity.
        shown(R.id.report_item).performClick();
        recreate();
        Journey.release();
        assertTrue(Journey.await(() -> rows(R.id.mReportsListView) != null));
        assertEquals(Arrays.asList("Car trips", "Car passport", "Driver shifts"), rows(R.id.mReportsListView));
    }

    /** J21: the common reports and their form: the period with its pickers, text and number fields, values chosen from lists. */
    @Test
    public void commonReportFormJob() throws Exception {
        openCommon("Group activity");
        Screen.png(main, "common-reports");
        assertEquals(Arrays.asList("Group activity", "Fleet mileage", "Trailer hours", "Fuel summary (external)"), rows(R.id.mReportsListView));
        search("exTERN");
        assertEquals(Arrays.asList("Fuel summary (external)"), rows(R.id.mReportsListView));
        search("");
        form("Group activity");

        // from yesterday to now; text, whole and decimal number fields
        List<String> period = texts(R.id.reportFieldsLayout).subList(0, 6);
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
        Calendar till = Calendar.getInstance();
        // The expected from date is derived from the shown till date, not from now, so a midnight
        // passing between the form opening and this check cannot fail it. Example: till D gives
        // from D-1.
        till.setTime(day.parse(period.get(4)));
        till.add(Calendar.DATE, -1);
        // Both ends of the default period share one time, so the from time must equal the till
        // time at index 5.
        assertEquals(Arrays.asList(main.getString(R.string.from), day.format(till.getTime()), period.get(5), main.getString(R.string.till)),
                Arrays.asList(period.get(0), period.get(1), period.get(2), period.get(3)));
        // Only the class bits are compared, so a text field may carry extra flags.
        assertEquals(InputType.TYPE_CLASS_TEXT, field(24).getInputType() & InputType.TYPE_MASK_CLASS);
        // Exact match: whole numbers are signed, and only field 26 adds the decimal flag.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, field(25).getInputType());
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL, field(26).getInputType());

        // till now holds D-1, so subtracting 2 more sets the from date to D-3.
        till.add(Calendar.DATE, -2);
        date(22, till);
        time(22, 7, 30);
        time(23, 18, 45);
        ((View) shown(R.id.reportFieldsLayout).findViewWithTag(21L)).performClick();
        Journey.await(() -> rows(R.id.paramValuesList) != null);
        Screen.png(main, "report-param-values");
        assertEquals(Arrays.asList("Vans", "Trucks", "Taxi"), rows(R.id.paramValuesList));
        tapRow(R.id.paramValuesList, "Trucks");
        field(24).setText("Weekly");
        field(25).setText("15");
        field(26).setText("60.5");
        choose(27, "Night shift");
        Screen.png(main, "report-form");
        List<String> filled = texts(R.id.reportFieldsLayout);
        // From index 6, labels and values alternate, so the odd indices 7 to 15 hold the chosen
        // and typed values.
        assertEquals(Arrays.asList(day.format(till.getTime()), "07:30", "18:45", "Trucks", "Weekly", "15", "60.5", "Night shift"),
                Arrays.asList(filled.get(1), filled.get(2), filled.get(5), filled.get(7), filled.get(9), filled.get(11), filled.get(13), filled.get(15)));

        create();
        Activity pdf = pdf();
        String text = text(pdf);
        // The till date was never changed, so the text at index 4 is used as shown.
        for (String line : Arrays.asList("Group: Trucks", "From: " + day.format(till.getTime()) + " 07:30", "Till: " + filled.get(4) + " 18:45",
                "Title: Weekly", "Min stop, minutes: 15", "Speed limit, km/h: 60.5", "Shift: Night shift"))
            assertTrue(line, text.contains(line));
        back(pdf);
        assertTrue(top() instanceof CommonReportFragment);
        // Returning from the viewer leaves the form exactly as it was filled.
        assertEquals(filled, texts(R.id.reportFieldsLayout));
        recreate(); // the period with its picked times and the typed values come back into their own fields
        assertEquals(filled.subList(0, 6), texts(R.id.reportFieldsLayout).subList(0, 6));
        assertEquals(Arrays.asList("Weekly", "15", "60.5"), Arrays.asList(field(24).getText().toString(), field(25).getText().toString(), field(26).getText().toString()));
    }

    /** J22: the loading screen's cancel stops the server's task; an external report's PDF; the server's refusal (status 0). */
    @Test
    public void generationJob() throws Exception {
        openCommon("Fuel summary (external)");
        form("Fuel summary (external)");
        choose(113, "Vans");
        choose(114, "Diesel");
        create();
        // taskId() stays null until the loading screen's handler holds the server's task id.
        assertTrue(Journey.await(() -> taskId() != null));
        Screen.png(main, "report-loading");
        // This id is kept so the test can later show that this task produced no PDF.
        String cancelled = taskId();
        shown(R.id.cancelBtn).performClick();
        // Cancel returns to the form at once; the server's confirmation arrives afterwards.
        assertTrue(top() instanceof CommonReportFragment);
        assertTrue(Journey.await(() -> WebSocket.getConnection() == null)); // the server's REPORT_CANCELED
        choose(114, "Petrol AI-95");

        create();
        Activity pdf = pdf();
        assertEquals("Fuel summary (external).pdf", file(pdf).getName());
        assertTrue(text(pdf).contains("Groups: Vans"));
        assertTrue(text(pdf).contains("Fuel type: Petrol AI-95"));
        try { // the cancelled task, begun before this one, made no PDF
            // The PDF name is "report-" plus the task id. The lookup must throw
            // ResourcesNotFoundedException.
            Api.getService().getJReportPDF("report-" + cancelled + ".pdf", TokenManager.getToken().getValue());
            throw new AssertionError("cancelled report made");
        } catch (ResourcesNotFoundedException expected) {
        }
        back(pdf);

        // Back from the form returns to the reports list.
        main.onBackPressed();
        form("Fleet mileage");
        choose(51, "Van 2");
        Calendar from = Calendar.getInstance();
        // A period of 40 days is longer than the 31 days this report allows.
        from.add(Calendar.DATE, -40);
        date(52, from);
        create();
        assertTrue(Journey.await(() -> top() instanceof CommonReportFragment));
        assertEquals("The period of Fleet mileage may not exceed 31 days", ShadowToast.getTextOfLatestToast());
    }

    /** Back from a parameter's values while they still load (the user looked away, so no loading dialog): they come for a screen that is gone. */
    @Test
    public void valuesLoadedAfterBackAreDropped() throws Exception {
        openCommon("Group activity");
        form("Group activity");
        Journey.hold();
        ((View) shown(R.id.reportFieldsLayout).findViewWithTag(21L)).performClick();
        Journey.release();
        // The pause and resume happen while the values are still loading, before back is pressed.
        Journey.controller(main).pause().resume();
        main.onBackPressed();
        Journey.idle();
        // Values that arrive after back must not open their list over the form.
        assertTrue(top() instanceof CommonReportFragment);
        // The same field still opens its values afterwards.
        choose(21, "Trucks");
        assertTrue(texts(R.id.reportFieldsLayout).contains("Trucks"));
    }

    /** The form's checks, in the order it makes them; none of them sends a request. */
    @Test
    public void formRefusesEmptyBadAndUnsupportedValuesAndAPeriodBackwards() {
        openCommon("Group activity");
        form("Group activity");
        refused(main.getString(R.string.fill_empty_field) + "GROUP");
        choose(21, "Vans");
        refused(main.getString(R.string.fill_empty_field) + "TITLE");
        field(24).setText("Weekly");
        field(25).setText("-"); // a lone sign is all the number field lets through that is no number
        refused(main.getString(R.string.incorrect_number_representation) + "MIN STOP, MINUTES");
        field(25).setText("15");
        field(26).setText(".");
        refused(main.getString(R.string.incorrect_number_representation) + "SPEED LIMIT, KM/H");
        field(26).setText("60");
        refused(main.getString(R.string.fill_empty_field) + "SHIFT");
        choose(27, "Day shift");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        date(22, tomorrow);
        // A from date of tomorrow falls after the till, which is now. This check only runs once
        // every field is valid.
        refused(main.getString(R.string.jreport_invalid_period));

        main.onBackPressed();
        form("Trailer hours");
        field(61).setText("1");
        // The message is formatted with the type name "bool", then the parameter's name is
        // appended in upper case. "1" is not accepted as a bool.
        refused(main.getString(R.string.invalid_parameter_type, "bool") + "WITH TRAILER");
    }

    /**
     * Taps Create as a user would, a moment after the last report: once that report's connection
     * has closed, as its close arriving after the new connect made its handler reconnect from the
     * gone screen (getActivity() null).
     */
    private void create() {
        // A new connect must never overlap the last report's close.
        assertTrue(Journey.await(() -> connection.stream().noneMatch(Thread::isAlive)));
        // Threads that existed before the tap are excluded, so only WebSocket threads started by
        // this click remain.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        shown(R.id.createReportBtn).performClick();
        assertTrue(Journey.await(() -> {
            // The set is rebuilt on every poll, so when the wait ends it holds exactly this
            // report's threads.
            connection = new HashSet<>(Thread.getAllStackTraces().keySet());
            connection.removeIf(t -> before.contains(t) || !t.getName().startsWith("WebSocket"));
            return !connection.isEmpty();
        }));
    }

    private void refused(String message) {
        // Cleared first, so a toast from an earlier step cannot pass as this one.
        ShadowToast.reset();
        shown(R.id.createReportBtn).performClick();
        Journey.idle();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof CommonReportFragment);
    }

    private void openCommon(String shown) {
        main = (MainActivity) Journey.login("demo", "demo");
        Journey.await(() -> StoreManager.getInstance().isStoreReady(Stores.CARS));
        // Drawer position 4 opens the common reports list (the header is 0).
        Taps.drawer(main, 4);
        assertTrue(Journey.await(() -> rows(R.id.mReportsListView) != null && rows(R.id.mReportsListView).contains(shown)));
    }

    /** Opens the report's form from the list and waits for its parameters. */
    private void form(String report) {
        tapRow(R.id.mReportsListView, report);
        // Create is only enabled once the report's parameters have been loaded.
        assertTrue(Journey.await(() -> top() instanceof CommonReportFragment && shown(R.id.createReportBtn).isEnabled()));
    }

    /** The task the shown loading screen waits for, once the server took the request. */
    private String taskId() {
        Fragment loading = top();
        // Null whenever the loading screen is not the top fragment.
        if (!(loading instanceof JReportResultLoadingFragment_)) return null;
        try {
            // The field is declared on JReportResultLoadingFragment and not on the instance's own
            // class, so it is looked up there. Renaming either field makes this throw
            // IllegalStateException.
            Field handler = JReportResultLoadingFragment.class.getDeclaredField("mReportHandler");
            handler.setAccessible(true);
            Object h = handler.get(loading);
            // Null until the request has been sent.
            if (h == null) return null;
            Field task = h.getClass().getDeclaredField("mTaskId");
            task.setAccessible(true);
            return (String) task.get(h);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Picks a date with the date picker of the period's field. */
    private void date(long paramId, Calendar c) {
        ((View) shown(R.id.reportFieldsLayout).findViewWithTag(paramId)).findViewById(R.id.report_param_date).performClick();
        Journey.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, which is what updateDate expects.
        find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Journey.idle();
    }

    /** Picks a time with the time picker of the period's field. */
    private void time(long paramId, int hour, int minute) {
        ((View) shown(R.id.reportFieldsLayout).findViewWithTag(paramId)).findViewById(R.id.report_param_time).performClick();
        Journey.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        // The hour is given in 24-hour form: 18 shows as "18:45".
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Journey.idle();
    }

    /** Taps the parameter's field, waits for its values and picks one. */
    private void choose(long paramId, String value) {
        ((View) shown(R.id.reportFieldsLayout).findViewWithTag(paramId)).performClick();
        Journey.await(() -> top() instanceof JReportParamValuesFragment_ && rows(R.id.paramValuesList) != null);
        tapRow(R.id.paramValuesList, value);
        Journey.await(() -> !(top() instanceof JReportParamValuesFragment_));
    }

    /** The plain text field of a parameter. */
    private EditText field(long paramId) {
        // Text fields are found by a view id equal to the parameter id. Picker and list fields are
        // found by a Long tag instead, so both must hold.
        return shown(R.id.reportFieldsLayout).findViewById((int) paramId).findViewById(R.id.report_param_input);
    }

    private void search(String query) {
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // An empty query collapses the search, which removes the filter.
        if (query.isEmpty()) {
            item.collapseActionView();
        } else {
            item.expandActionView();
            ((SearchView) item.getActionView()).setQuery(query, false);
        }
        ListView list = shown(R.id.mReportsListView);
        // Waits until every adapter item has a laid-out row. This only works while all rows fit on
        // the screen.
        Journey.await(() -> list.getChildCount() == list.getAdapter().getCount());
    }

    /** Waits for the PDF viewer the report's loading screen opens, and opens it. */
    private Activity pdf() throws Exception {
        // Peek leaves the intent in place, so Journey.follow can still start it.
        assertTrue(Journey.await(() -> shadowOf(main).peekNextStartedActivity() != null));
        Activity viewer = Journey.follow(main);
        assertTrue(viewer instanceof MuPDFActivity);
        Screen.png(viewer, "report-pdf");
        return viewer;
    }

    private static File file(Activity viewer) {
        // The viewer's intent data is the path of the PDF file.
        return new File(viewer.getIntent().getData().getPath());
    }

    private static String text(Activity viewer) throws Exception {
        try (PDDocument doc = PDDocument.load(file(viewer))) {
            return new PDFTextStripper().getText(doc);
        }
    }

    /** Back from the viewer to the main screen, which gets its result. */
    private void back(Activity viewer) {
        viewer.finish();
        // receiveResult matches the viewer's intent to main's request, so main gets
        // RESULT_CANCELED just as it would after the viewer's back.
        shadowOf(main).receiveResult(viewer.getIntent(), Activity.RESULT_CANCELED, null);
        Journey.idle();
    }

    /** The activity destroyed and made again from its saved state, as the system does. */
    private void recreate() {
        main = CarJobsTest.recreate(main);
    }

    /** Texts shown in the views with these ids. */
    private List<String> texts(int... ids) {
        List<String> r = new ArrayList<>();
        for (int id : ids) r.addAll(texts(shown(id)));
        return r;
    }

    private Fragment top() {
        // The top fragment is the one carrying the navigation helper's last tag.
        return main.getFragmentManager().findFragmentByTag(main.getNavigationHelper().getLastFragmentTag());
    }

    /** The shown view with this id (hidden fragments keep theirs). */
    private <T extends View> T shown(int id) {
        return shown(main.getWindow().getDecorView(), id);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T shown(View v, int id) {
        // isShown is false when the view or any ancestor is not visible. Views of hidden fragments
        // are therefore skipped, and the first shown match in depth-first order wins.
        if (!v.isShown()) return null;
        if (v.getId() == id) return (T) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = shown(((ViewGroup) v).getChildAt(i), id);
            if (t != null) return t;
        }
        return null;
    }

    private List<String> rows(int listId) {
        ListView list = shown(listId);
        // Null rather than empty while nothing is laid out, so callers can wait on null.
        if (list == null || list.getAdapter() == null || list.getChildCount() == 0) return null;
        List<String> r = new ArrayList<>();
        // A row's texts are joined with spaces. Example: "A101MM" and "Van 1" become "A101MM Van
        // 1".
        for (int i = 0; i < list.getChildCount(); i++) r.add(String.join(" ", texts(list.getChildAt(i))));
        return r;
    }

    private void tapRow(int listId, String text) {
        ListView list = shown(listId);
        // Only laid-out rows are searched, and the text must equal one TextView's whole text.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(text)) {
                // The position comes from the row itself, so the tap is correct even when the list
                // is filtered or scrolled.
                list.performItemClick(row, list.getPositionForView(row), 0);
                Journey.idle();
                return;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    private static List<String> texts(View v) {
        List<String> r = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return r;
        // Unlike Screen.texts, hints are left out and empty text views are skipped.
        if (v instanceof TextView && ((TextView) v).length() > 0) r.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) r.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return r;
    }
}
