package com.draralor.automap;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.draralor.automap.activities.StartActivity;
import com.draralor.automap.activities.StartActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The README's start example: the host's part of starting the app as the launcher would, with the
 * server replacement running. It gives the storage permission when asked, follows the screens the
 * app opens, then prints what the last one shows and writes it to target/screens/start.png.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Server replacement at " + TestServer.start());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<StartActivity_> start = Robolectric.buildActivity(StartActivity_.class, launch).setup();
        Activity screen = start.get();
        if (shadowOf(screen).getLastRequestedPermission() != null) {
            String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            shadowOf(AutomapApplication.get()).grantPermissions(asked);
            start.get().onRequestPermissionsResult(StartActivity.EXTERNAL_STORAGE_PERMISSION, asked,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (next.getComponent() == null) {
                continue; // the system's permission request
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            idleMainLooper();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : Screen.texts(screen)) {
            System.out.println("  " + text);
        }
        System.out.println("Picture: " + Screen.png(screen, "start").getAbsolutePath());
    }
}
