// Stand-in for the tracking server the app talks to (network/AutomapService.java, the WebSocket of
// /config, icon/photo/WMS URLs): a small HTTP server on 127.0.0.1 answering from stubs/server/data.json.
package trackserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Every call but /token/auth and /token/refresh needs ?token= of a live session (else 403), and
 * answers only with what belongs to the organizations of that session's user (else 404).
 */
public class TrackServer {
    static final Gson GSON = new Gson();
    /** Access token lifetime, seconds ("ttl"); a refresh token lives 30 days. */
    static final int TTL = 3600;
    static final long REFRESH_TTL = 30L * 24 * 3600 * 1000, LAST_EVENTS = 12 * 3600 * 1000;

    final Data data;
    final long t0 = System.currentTimeMillis();
    final Map<Long, Motion> motions = new HashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>(), refreshes = new ConcurrentHashMap<>();
    /** Report PDFs by file name: {owner, bytes}. */
    final Map<String, Object[]> files = new ConcurrentHashMap<>();
    private HttpServer http;
    private Live live;

    static class Session {
        Data.User user;
        String token, refresh;
        long expires, refreshExpires;
    }

    TrackServer(Data data) {
        this.data = data;
        for (Data.Car c : data.cars) {
            JsonObject model = data.byId(data.models, c.modelId);
            motions.put(c.id, new Motion(c, t0, model.get("expenseOn100km").getAsDouble(), model.get("maxTank").getAsDouble()));
        }
    }

    public static TrackServer start(int port, Path dataFile) {
        try {
            System.setProperty("java.awt.headless", "true");
            String json = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
            TrackServer s = new TrackServer(GSON.fromJson(json, Data.class));
            s.live = new Live(s);
            s.live.start();
            if (!s.live.started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("WebSocket did not start");
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.http.setExecutor(Executors.newFixedThreadPool(8));
            s.http.createContext("/", s::handle);
            s.http.start();
            return s;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        ((ExecutorService) http.getExecutor()).shutdownNow();
        try {
            live.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Arguments: port (0 = any free one) and the data file. */
    public static void main(String[] args) {
        TrackServer s = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Tracking server: http://127.0.0.1:" + s.port() + " (WebSocket port " + s.live.getPort() + ")");
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = part.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    /** The live session of an access token, or null when unknown, logged out or expired. */
    Session session(String token) {
        Session s = token == null ? null : sessions.get(token);
        return s != null && s.expires > System.currentTimeMillis() ? s : null;
    }

    private Map<String, Object> open(Data.User user) {
        Session s = new Session();
        s.user = user;
        s.token = UUID.randomUUID().toString();
        s.refresh = UUID.randomUUID().toString();
        s.expires = System.currentTimeMillis() + TTL * 1000L;
        s.refreshExpires = System.currentTimeMillis() + REFRESH_TTL;
        sessions.put(s.token, s);
        refreshes.put(s.refresh, s);
        return m("token", s.token, "refreshToken", s.refresh, "ttl", TTL);
    }

    boolean mine(Data.User u, long orgId) {
        return u.orgs.contains(orgId);
    }

    List<Data.Car> cars(Data.User u) {
        List<Data.Car> r = new ArrayList<>();
        for (Data.Car c : data.cars) if (mine(u, c.organizationId)) r.add(c);
        return r;
    }

    Data.Car car(Data.User u, long id) {
        for (Data.Car c : cars(u)) if (c.id == id) return c;
        return null;
    }

    Data.Car carByGlonass(Data.User u, long glonassId) {
        for (Data.Car c : cars(u)) if (c.glonassId == glonassId) return c;
        return null;
    }

    Data.Group group(Data.User u, long id) {
        for (Data.Group g : data.groups) if (g.id == id && mine(u, g.organizationId)) return g;
        return null;
    }

    Data.Report report(boolean extern, long id) {
        for (Data.Report r : extern ? data.externReports : data.jreports) if (r.id == id) return r;
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object res;
        try {
            String[] p = ex.getRequestURI().getPath().substring(1).split("/");
            // The path a test names in the system property trackserver.fail answers 500, as a failing server would.
            res = ex.getRequestURI().getPath().equals(System.getProperty("trackserver.fail")) ? Integer.valueOf(500)
                    : route(ex, p, query(ex.getRequestURI().getRawQuery()));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            res = 404;
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = 500;
        }
        if (res == null) res = 404;
        if (res instanceof Integer) {
            code = (Integer) res;
            res = m("error", code);
        }
        byte[] body = res instanceof byte[] ? (byte[]) res : GSON.toJson(res).getBytes(StandardCharsets.UTF_8);
        String type = !(res instanceof byte[]) ? "application/json; charset=utf-8"
                : body[0] == '%' ? "application/pdf" : "image/png";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Object route(HttpExchange ex, String[] p, Map<String, String> q) throws IOException {
        long now = System.currentTimeMillis();
        if (p[0].equals("token")) {
            Session s;
            switch (p[1]) {
                case "auth":
                    try (InputStream in = ex.getRequestBody()) {
                        JsonObject b = GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
                        for (Data.User u : data.users) {
                            if (u.login.equals(b.get("login").getAsString()) && u.password.equals(b.get("password").getAsString())) {
                                return open(u);
                            }
                        }
                    }
                    return 401;
                case "refresh":
                    s = refreshes.remove(String.valueOf(q.get("refreshToken")));
                    if (s == null || s.refreshExpires < now) return 404;
                    sessions.remove(s.token);
                    return open(s.user);
                case "logout":
                    s = session(q.get("token"));
                    if (s == null) return 403;
                    sessions.remove(s.token);
                    refreshes.remove(s.refresh);
                    return m("logout", true);
                default:
                    return null;
            }
        }
        Session s = session(q.get("token"));
        if (s == null) return 403;
        Data.User u = s.user;
        switch (p[0]) {
            case "users":
                Data.Org first = null;
                for (Data.Org o : data.organizations) if (first == null && mine(u, o.id)) first = o;
                return m("id", u.id, "login", u.login, "name", u.name, "organization", orgJson(first, false));
            case "config":
                return m("port", live.getPort(), "monitor", data.monitor);
            case "cars":
                return cars(ex, u, p, now);
            case "gauges":
                return data.gaugeCategories;
            case "events":
                if (p[1].equals("types")) return data.eventTypes;
                List<Object> events = new ArrayList<>();
                for (Data.Car c : cars(u)) {
                    for (Motion.Ev e : motions.get(c.id).events(now - LAST_EVENTS, now, data.zones)) events.add(eventJson(c, e, now));
                }
                return events;
            case "geocode":
                double lat = Double.parseDouble(p[1]), lon = Double.parseDouble(p[2]);
                Data.Place best = null;
                for (Data.Place pl : data.places) {
                    if (best == null || Motion.metres(lat, lon, pl.lat, pl.lon) < Motion.metres(lat, lon, best.lat, best.lon)) best = pl;
                }
                return best == null ? List.of() : List.of(m("label", best.name));
            case "organizations":
                List<Object> orgs = new ArrayList<>();
                for (Data.Org o : data.organizations) {
                    if (mine(u, o.id) && (p.length == 1 || p[1].equals(String.valueOf(o.id)))) orgs.add(orgJson(o, true));
                }
                if (p.length == 1) return orgs;
                return orgs.isEmpty() ? null : ((Map<?, ?>) orgs.get(0)).get("groups");
            case "geoportal":
                return Geo.answer(this, ex, u, p, q);
            case "jreports":
                return jreports(u, p);
            case "reports":
                return reports(u, p);
            default:
                return null;
        }
    }

    private Map<String, Object> orgJson(Data.Org o, boolean withGroups) {
        Map<String, Object> r = m("id", o.id, "name", o.name, "mapExtent", o.mapExtent);
        if (withGroups) {
            List<Object> groups = new ArrayList<>();
            for (Data.Group g : data.groups) if (g.organizationId == o.id) groups.add(g);
            r.put("groups", groups);
        }
        return r;
    }

    private Object cars(HttpExchange ex, Data.User u, String[] p, long now) throws IOException {
        List<Object> r = new ArrayList<>();
        if (p.length == 1) {
            for (Data.Car c : cars(u)) {
                Motion.Fix x = motions.get(c.id).last(now);
                r.add(m("id", c.id, "organizationId", c.organizationId, "name", c.name, "lat", x.lat, "lon", x.lon,
                        "markId", c.markId, "modelId", c.modelId, "groupId", c.groupId, "speed", x.speed, "carNo", c.carNo,
                        "lastUpdate", x.t, "iconStandard", true, "iconIndex", c.iconIndex, "direction", x.dir,
                        "glonassId", c.glonassId, "tagsIds", c.tags));
            }
            return r;
        }
        switch (p[1]) {
            case "groups":
                for (Data.Group g : data.groups) if (mine(u, g.organizationId)) r.add(g);
                return r;
            case "tags":
                for (Data.Tag t : data.tags) if (mine(u, t.organizationId)) r.add(m("id", t.id, "name", t.name));
                return r;
            case "marks":
                return data.marks;
            case "models":
                return data.models;
            case "customfields":
                return data.customFields;
            case "icons":
                if (p.length == 2) {
                    // The icons are drawn at start, so the start time is their update date and etag.
                    ex.getResponseHeaders().set("Play-Etag", String.valueOf(t0));
                    for (Data.Icon i : data.icons) r.add(m("id", i.id, "type", 0, "dateUpdate", t0));
                    return r;
                }
                for (Data.Icon i : data.icons) {
                    if (i.id == Long.parseLong(p[2])) return Images.icon(i.sides, Integer.parseInt(p[3]));
                }
                return null;
            default:
        }
        Data.Car c = car(u, Long.parseLong(p[1]));
        if (c == null) return null;
        Motion mo = motions.get(c.id);
        Motion.Fix x = mo.last(now);
        if (p.length == 2) {
            Map<String, Object> custom = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : c.custom.entrySet()) {
                JsonObject field = data.byId(data.customFields, Long.parseLong(e.getKey()));
                custom.put(field.get("name").getAsString(), m("fieldId", field.get("id"), "value", e.getValue()));
            }
            List<Object> tags = new ArrayList<>();
            for (Data.Tag t : data.tags) if (c.tags.contains(t.id)) tags.add(m("id", t.id, "name", t.name));
            Map<String, Object> info = m("carId", c.id, "notes", c.notes, "customFields", custom, "carNo", c.carNo);
            return m("id", c.id, "glonassId", c.glonassId, "name", c.name, "carInfo", info, "devphone", c.devphone, "hasPic", c.pic,
                    "lastUpdate", x.t, "organizationId", c.organizationId, "group", group(u, c.groupId), "tags", tags, "tagIds", c.tags);
        }
        switch (p[2]) {
            case "drivers":
                return c.drivers;
            case "pic":
                return c.pic ? Images.picture(c.color, c.carNo, 480, 320) : null;
            case "gauges":
                for (Data.Gauge g : c.gauges) {
                    // Gauge readings are computed, not received. A fuel gauge reads the modelled
                    // tank level, any other gauge reads 1 while the car moves and 0 while it
                    // stands, and the fuel alarm is raised below 15% of the tank.
                    double v = mo.gaugeValue(g, x);
                    boolean analog = g.kind.equals("fuel");
                    r.add(m("id", g.id, "carId", c.id, "glonassId", c.glonassId, "port", g.port, "name", g.name,
                            "categoryId", g.categoryId, "typeId", g.typeId, "analogToDin", false, "din", analog ? null : v == 1,
                            "dinInvert", false, "analog", analog ? v : null, "updateData", x.t, "analogMin", g.analogMin,
                            "analogMax", g.analogMax, "analogStep", g.analogStep, "analogAlarm", analog ? v < 0.15 * mo.tank : null,
                            "dinAlarm", analog ? null : false));
                }
                return r;
            default:
                return null;
        }
    }

    Map<String, Object> eventJson(Data.Car c, Motion.Ev e, long now) {
        JsonObject type = data.type(e.type);
        long typeId = type.get("id").getAsLong();
        return m("id", ((e.fix.t / 1000) * 100 + typeId) * 100 + c.id % 100, "carId", c.id, "carNo", c.carNo, "carName", c.name,
                "dataFrom", e.fix.t, "dataTill", e.till > e.fix.t && e.till <= now ? e.till : null, "info", e.info,
                "gaugeInfo", e.gauge == null ? null : e.gauge.name + " " + motions.get(c.id).fuelLevel(e.fix) + " l",
                "gaugeId", e.gauge == null ? null : e.gauge.id, "glonassId", c.glonassId, "eventId", typeId,
                "notifiable", type.get("notifiable"));
    }

    private Object jreports(Data.User u, String[] p) {
        if (p.length == 3 && p[1].equals("file")) {
            Object[] f = files.get(p[2]);
            return f != null && f[0] == u ? f[1] : null;
        }
        boolean extern = p.length > 1 && p[1].equals("extern");
        int i = extern ? 2 : 1;
        if (p.length == i) {
            List<Object> r = new ArrayList<>();
            for (Data.Report rep : extern ? data.externReports : data.jreports) {
                r.add(extern ? m("id", rep.id, "name", rep.name) : m("id", rep.id, "name", rep.name, "type", rep.type));
            }
            return r;
        }
        Data.Report rep = report(extern, Long.parseLong(p[i]));
        if (rep == null || !p[i + 1].equals("parameters")) return null;
        if (p.length == i + 2) return rep.params;
        for (Data.Param pa : rep.params) {
            if (pa.id == Long.parseLong(p[i + 2]) && p[i + 3].equals("values")) return pa.values == null ? new JsonArray() : pa.values;
        }
        return null;
    }

    private Object reports(Data.User u, String[] p) {
        boolean gauge = p[1].equals("gaugehistory");
        Data.Car c = gauge ? car(u, Long.parseLong(p[2])) : carByGlonass(u, Long.parseLong(p[2]));
        if (c == null) return null;
        Motion mo = motions.get(c.id);
        long from = Long.parseLong(p[p.length - 2]), to = Long.parseLong(p[p.length - 1]);
        switch (p[1]) {
            case "history":
                return Reports.history(mo, from, to);
            case "speedhistory":
                return Reports.values(mo, null, from, to);
            case "gaugehistory":
                for (Data.Gauge g : c.gauges) {
                    if (g.port == Integer.parseInt(p[3]) && g.typeId == Long.parseLong(p[4])) return Reports.values(mo, g, from, to);
                }
                return null;
            case "graphical":
                return Reports.graphical(mo, from, to);
            case "short":
                return Reports.shortReport(mo, from, to);
            case "parkings":
            case "nosignal":
            case "zones":
            case "gaugeevents":
                return Reports.events(data, mo, from, to, p[1]);
            default:
                return null;
        }
    }
}
