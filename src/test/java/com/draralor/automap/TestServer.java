package com.draralor.automap;

import java.nio.file.Paths;

import trackserver.TrackServer;

/**
 * The server replacement from stubs/server, started once for the whole test JVM. The app puts the
 * WebSocket port of /config after the server address, so the address it is given carries no port:
 * the server listens on 127.0.0.1:80.
 */
public final class TestServer {

    public static final String URL = "http://127.0.0.1";

    private TestServer() {
    }

    /** Starts the server unless an earlier test (in any Robolectric sandbox) did; returns its address. */
    public static synchronized String start() {
        // A system property rather than a static field, because each Robolectric sandbox loads its
        // own copy of this class.
        if (System.getProperty("trackserver.started") == null) {
            TrackServer.start(80, Paths.get("stubs/server/data.json"));
            // Set only after a successful start.
            System.setProperty("trackserver.started", "true");
        }
        return URL;
    }
}
