// Stand-in for the tracking server: its WebSocket (ws://127.0.0.1:<port>/ws?token=...) pushing
// CAR_UPDATES and EVENT_UPDATES to subscribed clients and running GET_REPORT tasks.
package trackserver;

import static trackserver.TrackServer.m;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

class Live extends WebSocketServer {
    static final long TICK = 2000, REPORT_DELAY = 1500;

    final TrackServer srv;
    final CountDownLatch started = new CountDownLatch(1);
    final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
    final Map<String, Future<?>> tasks = new ConcurrentHashMap<>();

    /** State of one connection: its user, the observed cars and what was pushed already. */
    static class Sub {
        Data.User user;
        Set<Long> cars = ConcurrentHashMap.newKeySet();
        Map<Long, Long> sent = new ConcurrentHashMap<>();
        long eventsAt;
    }

    Live(TrackServer srv) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.srv = srv;
        setReuseAddr(true);
    }

    @Override
    public void onStart() {
        timer.scheduleAtFixedRate(this::tick, TICK, TICK, TimeUnit.MILLISECONDS);
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String query = URI.create(handshake.getResourceDescriptor()).getRawQuery();
        TrackServer.Session s = srv.session(TrackServer.query(query).get("token"));
        if (s == null) {
            conn.close(1008, "token refused");
            return;
        }
        Sub sub = new Sub();
        sub.user = s.user;
        conn.setAttachment(sub);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Sub sub = conn.getAttachment();
        JsonObject root = TrackServer.GSON.fromJson(message, JsonObject.class);
        JsonElement data = root.get("data");
        switch (root.get("command").getAsString()) {
            case "SET_OBSERVABLE_CARS":
                sub.cars.clear();
                for (JsonElement id : data.getAsJsonArray()) {
                    if (srv.carByGlonass(sub.user, id.getAsLong()) != null) sub.cars.add(id.getAsLong());
                }
                if (sub.eventsAt == 0) sub.eventsAt = System.currentTimeMillis();
                break;
            case "GET_REPORT":
                String task = UUID.randomUUID().toString();
                send(conn, "REPORT_IN_WORK", m("taskId", task));
                tasks.put(task, timer.schedule(() -> {
                    try {
                        Map<String, Object> ready = Reports.make(srv, sub.user, data.getAsJsonObject(), task);
                        ready.put("taskId", task);
                        if (tasks.remove(task) != null) send(conn, "REPORT_READY", ready);
                    } catch (Exception e) {
                        tasks.remove(task);
                        send(conn, "REPORT_READY", m("status", 0, "alias", String.valueOf(e.getMessage()), "taskId", task));
                    }
                }, REPORT_DELAY, TimeUnit.MILLISECONDS));
                break;
            case "CANCEL_REPORT":
                String id = data.getAsJsonObject().get("taskId").getAsString();
                Future<?> f = tasks.remove(id);
                if (f != null) {
                    f.cancel(false);
                    send(conn, "REPORT_CANCELED", m("taskId", id));
                }
                break;
            default:
        }
    }

    private void send(WebSocket conn, String command, Object data) {
        if (conn.isOpen()) conn.send(TrackServer.GSON.toJson(m("command", command, "data", data)));
    }

    /** Pushes the cars that sent a new fix and the events begun since the last tick. */
    void tick() {
        long now = System.currentTimeMillis();
        // A failed tick is only printed: an exception would end the repeated task.
        try {
            push(now);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void push(long now) {
        for (WebSocket conn : getConnections()) {
            Sub sub = conn.getAttachment();
            if (sub == null || sub.cars.isEmpty()) continue;
            List<Object> cars = new ArrayList<>(), events = new ArrayList<>();
            for (long glonassId : sub.cars) {
                Data.Car c = srv.carByGlonass(sub.user, glonassId);
                Motion mo = srv.motions.get(c.id);
                Motion.Fix x = mo.last(now);
                if (!Long.valueOf(x.t).equals(sub.sent.put(glonassId, x.t))) {
                    cars.add(m("glonassId", glonassId, "direction", x.dir, "speed", x.speed, "data", x.t, "lat", x.lat, "lon", x.lon));
                }
                for (Motion.Ev e : mo.events(sub.eventsAt + 1, now, srv.data.zones)) events.add(srv.eventJson(c, e, now));
            }
            sub.eventsAt = now;
            if (!cars.isEmpty()) send(conn, "CAR_UPDATES", cars);
            if (!events.isEmpty()) send(conn, "EVENT_UPDATES", events);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    void close() throws InterruptedException {
        timer.shutdownNow();
        stop(1000);
    }
}
