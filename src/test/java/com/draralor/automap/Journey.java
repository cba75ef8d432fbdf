package com.draralor.automap;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.EditText;

import com.draralor.automap.activities.StartActivity;
import com.draralor.automap.activities.StartActivity_;
import com.draralor.automap.webSocket.WebSocket;

import org.androidannotations.api.BackgroundExecutor;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user and the launcher would: start, permissions, the screens it opens. */
public final class Journey {

    /**
     * Weak keys let finished screens from earlier tests be collected.
     */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();
    private static CountDownLatch held;
    private static ScheduledExecutorService heldTasks;

    private Journey() {
    }

    /** What the system holds for a screen follow() opened: to change its configuration or recreate it. */
    public static ActivityController<?> controller(Activity screen) {
        return CONTROLLERS.get(screen);
    }

    /** Starts the app from the launcher, gives the storage permission when asked, and returns the screen it opens. */
    public static Activity launch() {
        // A new process holds no connection: an earlier test's screens never stopped theirs.
        WebSocket.disconnect();
        if (held != null) { // nor tasks held by an earlier test that failed before it released them
            // The default executor goes back before the latch opens, so nothing new queues behind
            // the abandoned hold.
            BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
            held.countDown();
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        StartActivity_ start = Robolectric.buildActivity(StartActivity_.class, intent).setup().get();
        // A permission is requested only when the app asks for storage; the grant is then
        // delivered as the system would.
        if (shadowOf(start).getLastRequestedPermission() != null) {
            String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            shadowOf(AutomapApplication.get()).grantPermissions(asked);
            start.onRequestPermissionsResult(StartActivity.EXTERNAL_STORAGE_PERMISSION, asked,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        return follow(start);
    }

    /** Starts the app, signs in on its login screen and returns the map screen it opens. */
    public static Activity login(String login, String password) {
        return login(login, password, () -> { });
    }

    /** As login(), running {@code signingIn} while the app's login task runs. */
    public static Activity login(String login, String password, Runnable signingIn) {
        Activity screen = launch();
        ((EditText) screen.findViewById(R.id.apiUrl)).setText(TestServer.start());
        ((EditText) screen.findViewById(R.id.login)).setText(login);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.btnSignIn).performClick();
        signingIn.run();
        Activity from = screen;
        // An app may start its next screen from the activity or from the application context, so
        // both queues are checked.
        await(() -> shadowOf(from).peekNextStartedActivity() != null
                || shadowOf(AutomapApplication.get()).peekNextStartedActivity() != null);
        return follow(screen);
    }

    /** Opens, one after the other, the activities started so far, and returns the last one (or {@code from}). */
    public static Activity follow(Activity from) {
        Activity screen = from;
        idle();
        // Each new screen can start another (start, login, map), so this repeats until nothing is
        // queued.
        for (Intent next; (next = nextStarted(screen)) != null; ) {
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<?> controller = Robolectric.buildActivity(type, next).setup();
                screen = controller.get();
                CONTROLLERS.put(screen, controller);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Running the main looper after setup lets what onCreate posted start the next screen.
            idle();
        }
        return screen;
    }

    private static Intent nextStarted(Activity screen) {
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null
                || (next = shadowOf(AutomapApplication.get()).getNextStartedActivity()) != null; ) {
            // Intents without a component are skipped and the loop keeps reading, so one of them
            // never ends the chain early.
            if (next.getComponent() != null) {
                return next; // else the system's permission request
            }
        }
        return null;
    }

    /** From now on the app's background tasks (AndroidAnnotations' and AsyncTask's) wait, as on a busy device, till release(). */
    public static void hold() {
        // The task waits on this local latch, so a later hold() replacing the field cannot release
        // it.
        CountDownLatch latch = held = new CountDownLatch(1);
        Runnable wait = () -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        // One thread busy on the latch makes every later AndroidAnnotations task queue behind it
        // in order.
        heldTasks = Executors.newSingleThreadScheduledExecutor();
        heldTasks.execute(wait);
        BackgroundExecutor.setExecutor(heldTasks);
        // The static AsyncTask.execute runs on AsyncTask's serial default executor, so this blocks
        // the AsyncTasks queued after it.
        AsyncTask.execute(wait);
    }

    /** Runs the held tasks one after the other and returns when they are done; what they post to the main looper waits for idle(). */
    public static void release() throws Exception {
        BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
        held.countDown();
        // These empty tasks queue behind the held work; since both executors run in order, their
        // completion means everything before them ran.
        FutureTask<Void> tasksDone = new FutureTask<>(() -> { }, null), asyncDone = new FutureTask<>(() -> { }, null);
        heldTasks.execute(tasksDone);
        AsyncTask.execute(asyncDone);
        // Each wait throws TimeoutException after ten seconds rather than hanging the test.
        tasksDone.get(10, TimeUnit.SECONDS);
        asyncDone.get(10, TimeUnit.SECONDS);
        heldTasks.shutdown();
    }

    /** Runs what the main looper has queued. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** As await(), till {@code done} has held for half a second on end: a late redraw empties the map a moment. */
    public static boolean awaitSteady(BooleanSupplier done) {
        // An array lets the lambda keep its count between polls.
        int[] polls = {0};
        return await(() -> {
            // Any false poll resets the count; 10 polls of 50 ms make the half second.
            polls[0] = done.getAsBoolean() ? polls[0] + 1 : 0;
            return polls[0] == 10;
        });
    }

    /** Lets background work (tasks, the server) run until {@code done}, at most ten seconds. */
    public static boolean await(BooleanSupplier done) {
        // 200 polls of 50 ms: about ten seconds, plus the time idle() takes.
        for (int i = 0; i < 200; i++) {
            idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait gives up as not done.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
