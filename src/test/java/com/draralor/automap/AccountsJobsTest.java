/*
 * Drives the drawer's account header in Robolectric: adding an account, switching to another, and
 * removing accounts, with each switch followed from the old screen through StartActivity_ to the
 * screen it opens. Both saved accounts use the same local TestServer, so they share one cache
 * folder; it must stay until the last account goes, which ends at the login screen. The token test
 * makes a session token due, then one that the server refuses, and expects a new token both times
 * without any UI.
 */
package com.draralor.automap;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draralor.automap.activities.LoginActivity_;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.activities.ProfileActivity_;
import com.draralor.automap.models.Token;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J6-J8 (accounts in the drawer's account header) and B4 (the token of a session). */
@RunWith(RobolectricTestRunner.class)
public class AccountsJobsTest {

    private static final String NORTH = "north";

    /** An account saved earlier, then signed in as demo on the login screen. */
    private static Activity demoWithNorthSaved() {
        // Saved on the same TestServer as demo, so both accounts share one server folder.
        ProfilePrefs.addProfile(new ProfileInfo(TestServer.start(), NORTH, "north2024", ""));
        return Journey.login("demo", "demo");
    }

    /** Opens the drawer with the toolbar's menu button, then the account list of its header. */
    private static void openAccounts(Activity main) {
        ViewGroup toolbar = main.findViewById(R.id.toolbar);
        // Every ImageButton child of the toolbar is clicked; this is how the drawer's menu button
        // is reached, since it has no id of its own.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Journey.idle();
        ((View) main.findViewById(R.id.material_drawer_account_header).getParent()).performClick();
        Journey.idle();
    }

    /** Taps the list row that shows {@code text}. */
    private static void tap(View view, String text) {
        // The row's text is usually held by a non-clickable TextView, so the walk climbs to the
        // first clickable ancestor; the recursion goes on, so every matching row is tapped.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!view.isClickable()) {
                view = (View) view.getParent();
            }
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tap(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The screen goes to the background as another opens over it (its live updates stop). */
    private static void leave(Activity screen) {
        Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        // Pause and stop go through Instrumentation so the old screen runs its own lifecycle code,
        // which stops its live updates, before the next screen is followed.
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnStop(screen);
    }

    /** Follows StartActivity_ logging in with another account to the screen it opens. */
    private static Activity switched(Activity from) {
        leave(from);
        Activity start = Journey.follow(from);
        // StartActivity_ signs in first and only then starts the next screen, so the wait keeps
        // Journey.follow from finding no intent.
        Journey.await(() -> shadowOf(start).peekNextStartedActivity() != null);
        return Journey.follow(start);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Journey.idle();
    }

    @Test
    public void accountAddedFromDrawerHeaderIsSignedIn() {
        Activity main = Journey.login("demo", "demo");
        openAccounts(main);
        tap(main.getWindow().getDecorView(), main.getString(R.string.profile_add_user));
        leave(main);
        Activity form = Journey.follow(main);
        assertEquals(ProfileActivity_.class, form.getClass());
        ((TextView) form.findViewById(R.id.apiUrl)).setText("127.0.0.1/");
        ((TextView) form.findViewById(R.id.login)).setText(" nor th");
        ((TextView) form.findViewById(R.id.password)).setText("north2024");
        form.findViewById(R.id.btnAddUser).performClick();

        assertEquals(MainActivity.class, switched(form).getClass());
        assertEquals(NORTH, ProfilePrefs.getCurrentProfile().getLogin());
        assertEquals(2, ProfilePrefs.getProfiles().size());
    }

    @Test
    public void tappingAnotherSavedAccountSwitchesToIt() {
        Activity main = demoWithNorthSaved();
        openAccounts(main);
        tap(main.getWindow().getDecorView(), NORTH);
        Activity north = switched(main);
        assertEquals(MainActivity.class, north.getClass());
        assertEquals(NORTH, ProfilePrefs.getCurrentProfile().getLogin());
        assertEquals(NORTH, ((TextView) north.findViewById(R.id.material_drawer_account_header_name)).getText().toString());
    }

    @Test
    public void removedAccountsKeepSharedCacheAndTheLastLogsOut() {
        Activity main = demoWithNorthSaved();
        // The folder is named after the server URL without its scheme, so both accounts on
        // TestServer.URL map to the same path.
        File cache = new File(Utils.getServerExternalDir(TestServer.URL));
        assertTrue(cache.isDirectory());
        openAccounts(main);
        tap(main.getWindow().getDecorView(), main.getString(R.string.profile_del_user));
        // Removing the signed-in account asks first with the current-profile message.
        assertEquals(main.getString(R.string.confirm_remove_current_profile),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        // With one account left, removing the current one signs that account in rather than going
        // to the login screen.
        Activity north = switched(main); // north, on the same server, is left
        assertEquals(NORTH, ProfilePrefs.getCurrentProfile().getLogin());
        assertEquals(1, ProfilePrefs.getProfiles().size());
        assertTrue(cache.isDirectory());

        openAccounts(north);
        tap(north.getWindow().getDecorView(), north.getString(R.string.profile_del_user));
        confirm();
        // The folder is deleted in the background, so its absence is awaited rather than checked
        // at once.
        assertTrue(Journey.await(() -> !cache.exists()));
        assertEquals(LoginActivity_.class, Journey.follow(north).getClass());
        assertTrue(ProfilePrefs.getProfiles().isEmpty());
    }

    @Test
    public void dueTokenIsRefreshedAndRefusedOneReplacedForTheRetry() throws Exception {
        Journey.login(NORTH, "north2024");
        Token session = TokenManager.getToken();
        // A negative third argument, against 3600 below, makes the session due, so the next
        // getToken refreshes it; the refreshed token must differ and carry a refresh date in the
        // future.
        TokenManager.setToken(new Token(session.getValue(), session.getRefreshValue(), -1));
        Token refreshed = TokenManager.getToken();
        assertNotEquals(session.getValue(), refreshed.getValue());
        assertTrue(refreshed.getDateRefresh().after(new Date()));

        // The server no longer knows the token nor its refresh token: the saved account signs in again.
        TokenManager.setToken(new Token("refused", "unknown", 3600));
        // A non-empty car list shows the call was retried with a new token, got by signing the
        // saved account in again, because neither "refused" nor its refresh token is known to the
        // server.
        assertFalse(Api.getService().getCars("refused").isEmpty());
        assertNotEquals("refused", TokenManager.getToken().getValue());
    }
}
