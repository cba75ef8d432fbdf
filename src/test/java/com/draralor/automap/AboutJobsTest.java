/*
 * Logs in as demo through the login screen and checks that MainActivity then shows the release
 * notes dialog, titled "What's new", with the app's version. About is reached from the drawer; its
 * version link and its "what is new" button both open the "Changes history" dialog, and its policy
 * link leaves the app through a view intent. Restarting MainActivity with the same version code
 * shows no notes, and a higher code shows them exactly once.
 */
package com.draralor.automap;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.TextView;

import com.draralor.automap.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J28: About from the drawer, and the "what's new" notes at the map's start once per version. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutJobsTest {

    private static final int ABOUT = 7; // drawer position (the header is 0)

    @Test
    public void aboutJob() throws Exception {
        MainActivity main = (MainActivity) Journey.login("demo", "demo");
        // Login leaves the "What's new" dialog open, so it must go before the drawer can be
        // tapped.
        dismissNotes();
        Taps.drawer(main, ABOUT);
        assertTrue(Journey.await(() -> main.findViewById(R.id.versionLink) != null));
        Screen.png(main, "about");
        assertTrue(Screen.texts(main).contains(main.getString(R.string.about)));
        // The version text of the About screen comes from the installed package, the same 1.15
        // (63) that the notes dialog shows.
        assertEquals("Версия 1.15 (63)", ((TextView) main.findViewById(R.id.versionLink)).getText().toString());

        // Both entries open the same dialog, and each must be dismissed so the next click's dialog
        // is the latest one.
        for (int id : new int[]{R.id.versionLink, R.id.whatisnew}) {
            main.findViewById(id).performClick();
            assertEquals("Changes history", notes());
            dismissNotes();
        }

        main.findViewById(R.id.confidentialityPolicy).performClick();
        // The policy link opens no screen of the app; it only starts a browser intent, which
        // Robolectric records instead of running.
        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(Uri.parse("https://example.com/privacy"), browse.getData());
    }

    @Test
    public void whatsNewOncePerVersion() throws Exception {
        MainActivity main = (MainActivity) Journey.login("demo", "demo");
        Screen.png(main, "whats-new");
        assertEquals("What's new", notes());
        assertEquals("automap-android 1.15 (63)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        dismissNotes();

        // the map's next start (the same version) shows nothing; a new version shows its notes once
        startMain(main);
        // Null only because dismissNotes reset the shadow, so any dialog seen here comes from this
        // start.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        PackageInfo info = main.getPackageManager().getPackageInfo(main.getPackageName(), 0);
        // Changing the package info through the shadow package manager is how the app sees a newer
        // install on its next start.
        info.versionCode = 64;
        info.versionName = "1.16";
        shadowOf(main.getPackageManager()).installPackage(info);
        startMain(main);
        assertEquals("What's new", notes());
        assertEquals("automap-android 1.16 (64)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        dismissNotes();
        startMain(main);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void startMain(MainActivity from) {
        // A new MainActivity from the same intent stands for the map's next start; the version
        // code last shown persists between instances.
        Robolectric.buildActivity(MainActivity.class, new Intent(from, MainActivity.class)).setup();
        Journey.idle();
    }

    /** The title of the release notes dialog on the screen, or null. */
    private static String notes() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog stays the latest one until reset, so its visibility must be checked
        // too.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle().toString() : null;
    }

    private static void dismissNotes() {
        // Reset after dismiss, so that getLatestAlertDialog returns null until the next dialog
        // opens.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowAlertDialog.reset();
    }
}
