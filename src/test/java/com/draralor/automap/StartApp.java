package com.draralor.automap;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
        // TestServer.start returns the server replacement's address, which is printed for
        // reference.
        System.out.println("Server replacement at " + TestServer.start());
        // Journey.launch returns the last screen reached after following every screen the app
        // opened.
        Activity screen = Journey.launch();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        // Empty fields print their hint in brackets.
        for (String text : Screen.texts(screen)) {
            System.out.println("  " + text);
        }
        System.out.println("Picture: " + Screen.png(screen, "start").getAbsolutePath());
    }
}
