/*
 * Runs the start and login flow under Robolectric. It covers the storage permission dialogs at
 * start, sign-in with a saved account, the login form's clean-up and checks with the server's
 * answers, and the help screen's call, site and demo actions. It also covers the restart that
 * follows a process death. answer() and message() feed permission results to the start screen and
 * read dialog bodies, and signedIn() returns the screen a login opens. Some tests start the shared
 * TestServer; one runs its own local HttpServer inside try/finally so the server stops even when
 * an assertion fails.
 */
package com.draralor.automap;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draralor.automap.activities.LoginActivity_;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.activities.StartActivity;
import com.draralor.automap.activities.StartActivity_;
import com.draralor.automap.profile.ProfilePrefs;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J1-J5 and B7: first start, auto-login, the login and help screens, restart after process death. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * The one permission the start screen asks for; answer() sends it as the only entry, matched
     * by a one-element result array.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static void answer(StartActivity start, int result) {
        // Hands the result to the start screen directly, as the system would after its dialog,
        // with the screen's own request code so it handles it as its own request.
        start.onRequestPermissionsResult(StartActivity.EXTERNAL_STORAGE_PERMISSION, STORAGE, new int[]{result});
    }

    private static String message(AlertDialog dialog) {
        // Reads the body from the dialog's standard message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for the screen the login opens and shows it. */
    private static Activity signedIn(Activity from) {
        // The wait's result is not asserted here; callers check the class of the activity follow()
        // returns.
        Journey.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return Journey.follow(from);
    }

    @Test
    public void refusedStorageIsExplainedAndStartGoesOnWhenPermittedInSettings() {
        ActivityController<StartActivity_> start = Robolectric.buildActivity(StartActivity_.class).setup();
        // Rationale set to true makes the refusal look like a first one; that flag alone is what
        // changes between the explanation dialog here and the settings dialog below.
        shadowOf(start.get().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        // Kept for an identity check: a new request leaves a different record, so assertNotSame
        // proves the permit button asked again.
        Object asked = shadowOf(start.get()).getLastRequestedPermission();
        answer(start.get(), PackageManager.PERMISSION_DENIED);
        AlertDialog explain = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(start.get().getString(R.string.external_storage_permission_explanation), message(explain));
        assertEquals(start.get().getString(R.string.quit), explain.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "permit" asks again
        Journey.idle();
        assertNotSame(asked, shadowOf(start.get()).getLastRequestedPermission());

        shadowOf(start.get().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        answer(start.get(), PackageManager.PERMISSION_DENIED); // "don't ask again": settings or quit
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(start.get().getString(R.string.external_storage_permission_through_settings), message(settings));
        // While the settings dialog is up the start screen stays current.
        assertEquals(start.get(), Journey.follow(start.get()));

        shadowOf(AutomapApplication.get()).grantPermissions(STORAGE); // given in the system settings
        // Pause and resume stand for the return from system settings; with the permission now
        // granted, the dialog closes and the login screen follows, and .nomedia exists in the root
        // folder.
        start.pause().resume();
        assertFalse(settings.isShowing());
        assertEquals(LoginActivity_.class, Journey.follow(start.get()).getClass());
        assertTrue(new java.io.File(AutomapApplication.ROOT_FOLDER_PATH, ".nomedia").exists());
    }

    @Test
    public void savedAccountSignsInAtStartWhenOnlineElseLoginScreenIsFilledIn() {
        Journey.login("north", "north2024");
        assertEquals(MainActivity.class, signedIn(Journey.launch()).getClass());

        ConnectivityManager network = (ConnectivityManager) AutomapApplication.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is how this device reports no connection.
        shadowOf(network).setActiveNetworkInfo(null);
        Activity login = Journey.launch();
        assertEquals(LoginActivity_.class, login.getClass());
        assertEquals(TestServer.URL, ((EditText) login.findViewById(R.id.apiUrl)).getText().toString());
        assertEquals("north", ((EditText) login.findViewById(R.id.login)).getText().toString());
    }

    @Test
    public void loginScreenNormalisesRefusesAndSignsIn() {
        TestServer.start();
        Activity login = Journey.launch();
        EditText server = login.findViewById(R.id.apiUrl);
        EditText name = login.findViewById(R.id.login);
        EditText password = login.findViewById(R.id.password);
        // The server has spaces, a trailing slash and no scheme, the name an inner space; a
        // sign-in press rewrites both fields, the server to TestServer.URL and the name to north,
        // before the empty password stops it with the fill-all-fields toast.
        server.setText(" 127.0.0.1/ ");
        name.setText(" nor th");
        login.findViewById(R.id.btnSignIn).performClick();
        assertEquals(TestServer.URL, server.getText().toString());
        assertEquals("north", name.getText().toString());
        assertEquals(login.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());

        // Each press of the show-password button toggles the input type, plain text first, then
        // text with the password variation again.
        login.findViewById(R.id.btnShowPassword).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        login.findViewById(R.id.btnShowPassword).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

        password.setText("north");
        login.findViewById(R.id.btnSignIn).performClick();
        String refused = login.getString(R.string.wrong_login_or_password);
        // A wrong password gives the refusal toast; getNextStartedActivity also takes the intent
        // off the queue, so the later sign-in check sees only what the right password starts.
        assertTrue(Journey.await(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(login).getNextStartedActivity());

        password.setText("north2024");
        login.findViewById(R.id.btnSignIn).performClick();
        assertEquals(MainActivity.class, signedIn(login).getClass());
        // The signed-in account becomes the current profile and is first in the saved list.
        assertEquals("north", ProfilePrefs.getCurrentProfile().getLogin());
        assertEquals(ProfilePrefs.getCurrentProfile(), ProfilePrefs.getProfiles().get(0));
    }

    @Test
    public void answerCutShortSaysServerNotAvailable() throws Exception {
        // a server that drops the connection in the middle of its answer, an error with no message text
        HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cut.createContext("/", exchange -> {
            // Length 0 in sendResponseHeaders means a chunked body; throwing right after sends
            // headers but breaks the body, a failure with no message text that must end in the
            // server-not-available toast.
            exchange.sendResponseHeaders(200, 0);
            throw new IOException("dropped");
        });
        cut.start();
        try {
            Activity login = Journey.launch();
            ((EditText) login.findViewById(R.id.apiUrl)).setText("http://127.0.0.1:" + cut.getAddress().getPort());
            ((EditText) login.findViewById(R.id.login)).setText("demo");
            ((EditText) login.findViewById(R.id.password)).setText("demo");
            login.findViewById(R.id.btnSignIn).performClick();
            String shown = login.getString(R.string.server_is_not_available);
            assertTrue(Journey.await(() -> shown.equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            // The delay of 0 stops the server at once, also when the assertion above fails.
            cut.stop(0);
        }
    }

    @Test
    public void helpScreenDialsOrExplainsAndOpensSite() {
        Activity login = Journey.launch();
        login.findViewById(R.id.helpLink).performClick();
        Activity help = Journey.follow(login);
        help.findViewById(R.id.btnCall).performClick();
        Intent dial = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + help.getString(R.string.help_number), dial.getDataString());
        help.findViewById(R.id.btnBrowser).performClick();
        assertEquals(help.getString(R.string.site_url), shadowOf(help).getNextStartedActivity().getDataString());

        shadowOf((TelephonyManager) help.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        help.findViewById(R.id.btnCall).performClick();
        assertEquals(help.getString(R.string.call_failure_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(help).getNextStartedActivity());
    }

    @Test
    public void demoLoginOfHelpScreenOpensDemoAccount() {
        TestServer.start();
        Activity login = Journey.launch();
        login.findViewById(R.id.helpLink).performClick();
        Activity help = Journey.follow(login);
        help.findViewById(R.id.btnDemo).performClick();
        assertEquals(MainActivity.class, signedIn(help).getClass());
        assertEquals("demo", ProfilePrefs.getCurrentProfile().getLogin());
        assertEquals(TestServer.URL, ProfilePrefs.getCurrentProfile().getServer());
    }

    @Test
    public void screenRestoredAfterProcessDeathRestartsFromStart() {
        Journey.login("north", "north2024");
        // The flag set to true makes the next MainActivity act as restored into a new process: it
        // finishes at once and starts StartActivity_ with CLEAR_TASK, and the start screen resets
        // the flag and signs the saved account in again.
        AutomapApplication.RECREATED_WITH_PROCESS = true;
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(restored.isFinishing());
        Intent restart = shadowOf(restored).peekNextStartedActivity();
        assertEquals(StartActivity_.class.getName(), restart.getComponent().getClassName());
        // Masking with & checks that CLEAR_TASK is among the flags without requiring it to be the
        // only one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Activity start = Journey.follow(restored);
        assertFalse(AutomapApplication.RECREATED_WITH_PROCESS);
        assertEquals(MainActivity.class, signedIn(start).getClass());
    }

    @Test
    public void serverAddressIsNormalisedAndFieldsChecked() {
        assertEquals("http://demo.example.com", User.prepareServerUrl(" demo.example .com// "));
        assertEquals("https://10.0.0.1:8080", User.prepareServerUrl("https://10.0.0.1:8080/"));
        assertEquals("", User.prepareServerUrl("  "));

        Context context = AutomapApplication.get();
        // checkFieldsValid raises a toast for the failing check: an empty password gives
        // fill-all-fields, and a host with a caret gives incorrect-server-url.
        assertFalse(User.checkFieldsValid(TestServer.URL, "demo", "", context));
        assertEquals(context.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        assertFalse(User.checkFieldsValid("http://bad^host", "demo", "demo", context));
        assertEquals(context.getString(R.string.incorrect_server_url), ShadowToast.getTextOfLatestToast());
        assertTrue(User.checkFieldsValid(TestServer.URL, "demo", "demo", context));
    }
}
