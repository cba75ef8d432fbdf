/*
 * Drives the start activity through Robolectric in two ways. Granting its storage request leads to
 * the login screen and leaves a .nomedia file in the app's root folder. Alternatively, while that
 * request is still unanswered, a new intent carrying a profile signs that profile in against the
 * test server and opens the main screen.
 */
package com.draralor.automap;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.draralor.automap.activities.LoginActivity_;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.activities.StartActivity;
import com.draralor.automap.activities.StartActivity_;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfilePrefs;

import java.io.Serializable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshStartOpensLoginScreenOnceStorageIsPermitted() {
        ActivityController<StartActivity_> start = Robolectric.buildActivity(StartActivity_.class).setup();
        // The first permission the start screen asks for must be write-external-storage; the same
        // array is handed back as granted below.
        String[] asked = shadowOf(start.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);

        // Robolectric does not answer permission requests by itself. The permission is granted on
        // the shadow application first, then the result callback is called by hand with the
        // activity's own request code.
        shadowOf(AutomapApplication.get()).grantPermissions(asked);
        start.get().onRequestPermissionsResult(StartActivity.EXTERNAL_STORAGE_PERMISSION, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Pops the next started intent, which here must be the login screen's.
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(LoginActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue(new java.io.File(AutomapApplication.ROOT_FOLDER_PATH, ".nomedia").exists());
    }

    @Test
    public void startScreenOnTopSignsInTheProfileANewIntentSwitchesTo() {
        ActivityController<StartActivity_> start = Robolectric.buildActivity(StartActivity_.class).setup();
        // Removes the pending request's intent from the started queue, so the peek below sees only
        // what the new profile intent starts.
        shadowOf(start.get()).getNextStartedActivity(); // the storage request, still unanswered
        ProfileInfo north = new ProfileInfo(TestServer.start(), "north", "north2024", "");
        start.newIntent(new Intent(start.get(), StartActivity_.class).putExtra("newProfile", (Serializable) north));
        // Signing in runs asynchronously; this waits until some activity start is queued, without
        // consuming it.
        Journey.await(() -> shadowOf(start.get()).peekNextStartedActivity() != null);
        // follow() starts the queued activity and returns it, which must be the main screen, with
        // the new profile's login now current.
        assertEquals(MainActivity.class, Journey.follow(start.get()).getClass());
        assertEquals("north", ProfilePrefs.getCurrentProfile().getLogin());
    }
}
