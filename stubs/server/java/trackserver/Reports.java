// Stand-in for the tracking server: the car reports computed over a car's track history, and the
// PDF of a server report (JReport) written with PDFBox from its name and parameters.
package trackserver;

import static trackserver.TrackServer.m;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

final class Reports {
    private Reports() {
    }

    static double round(double v, double scale) {
        return Math.round(v * scale) / scale;
    }

    static List<Double> lonLat(Motion.Fix x) {
        List<Double> p = new ArrayList<>();
        p.add(x.lon);
        p.add(x.lat);
        return p;
    }

    static Map<String, Object> point(Motion.Fix x) {
        return m("type", "Point", "coordinates", lonLat(x));
    }

    static List<Object> history(Motion mo, long from, long to) {
        List<Object> r = new ArrayList<>();
        for (Motion.Fix x : mo.samples(from, to, false)) {
            r.add(m("lat", x.lat, "lng", x.lon, "direction", x.dir, "odometr", (int) Math.round(x.odo), "data", x.t, "speed", x.speed));
        }
        return r;
    }

    /** Values of the gauge at each sample; the speed when gauge is null. */
    static List<Object> values(Motion mo, Data.Gauge gauge, long from, long to) {
        List<Object> r = new ArrayList<>();
        for (Motion.Fix x : mo.samples(from, to, false)) {
            r.add(m("date", x.t, "value", gauge == null ? x.speed : mo.gaugeValue(gauge, x)));
        }
        return r;
    }

    /** Extent [west, south, east, north] and one line per stretch without a signal loss. */
    static Map<String, Object> graphical(Motion mo, long from, long to) {
        List<Motion.Fix> xs = mo.samples(from, to, false);
        List<Object> tracks = new ArrayList<>();
        Map<String, Object> r = m("speedTracks", tracks);
        if (xs.isEmpty()) return r;
        double w = 180, s = 90, e = -180, n = -90;
        List<Object> line = new ArrayList<>();
        for (int i = 0; i < xs.size(); i++) {
            Motion.Fix x = xs.get(i);
            w = Math.min(w, x.lon);
            e = Math.max(e, x.lon);
            s = Math.min(s, x.lat);
            n = Math.max(n, x.lat);
            line.add(lonLat(x));
            if (i == xs.size() - 1 || xs.get(i + 1).t - x.t > 2 * Motion.step(from, to, false)) {
                String geo = TrackServer.GSON.toJson(m("type", "LineString", "coordinates", line));
                tracks.add(m("line", geo, "dateFrom", xs.get(i + 1 - line.size()).t, "dateTill", x.t));
                line = new ArrayList<>();
            }
        }
        r.put("extent", List.of(w, s, e, n));
        return r;
    }

    /** Length (km), fuel (l), average GLONASS and GPS satellites in view, engine hours. */
    static Map<String, Object> shortReport(Motion mo, long from, long to) {
        List<Motion.Fix> xs = mo.samples(from, to, true);
        if (xs.isEmpty()) return m("length", 0.0, "fuel", 0.0, "motorHours", 0.0);
        double km = (xs.get(xs.size() - 1).odo - xs.get(0).odo) / 1000, glonass = 0, gps = 0, moving = 0;
        for (Motion.Fix x : xs) {
            long n = (x.t - mo.t0) / Motion.STEP;
            // Satellite counts are not measured here. Each sample takes the car's configured count
            // plus an offset from -2 to +2 set by its index on the STEP grid. For example, n = 1
            // adds 7 mod 5 − 2 = 0 GLONASS and 3 mod 5 − 2 = 1 GPS satellite.
            glonass += mo.car.sats[0] + Math.floorMod(n * 7, 5) - 2;
            gps += mo.car.sats[1] + Math.floorMod(n * 3, 5) - 2;
            if (x.speed > 0) moving++;
        }
        return m("length", round(km, 100), "fuel", round(km * mo.perKm, 10), "glonassAvg", round(glonass / xs.size(), 10),
                "gpsAvg", round(gps / xs.size(), 10), "motorHours", round(moving * Motion.STEP / 3600000.0, 100));
    }

    /** Parkings, no-signal periods, zone crossings or gauge events of the car in the range. */
    static List<Object> events(Data data, Motion mo, long from, long to, String kind) {
        List<Object> r = new ArrayList<>();
        for (Motion.Ev e : mo.events(from, to, data.zones)) {
            long type = data.type(e.type).get("id").getAsLong();
            if (kind.equals("parkings") && e.type.equals("parking")) {
                r.add(m("point", point(e.fix), "info", e.info, "date", e.fix.t));
            } else if (kind.equals("nosignal") && e.type.equals("nosignal")) {
                List<Object> ends = List.of(lonLat(e.fix), lonLat(mo.at(e.till)));
                r.add(m("line", m("type", "LineString", "coordinates", ends), "date", e.fix.t, "duration", e.till - e.fix.t));
            } else if (kind.equals("zones") && e.type.startsWith("zone_") || kind.equals("gaugeevents") && e.gauge != null) {
                r.add(m("eventId", type, "point", point(e.fix), "info", e.info, "date", e.fix.t));
            }
        }
        return r;
    }

    /** Writes the PDF of a GET_REPORT request; the answer is the REPORT_READY data. */
    static Map<String, Object> make(TrackServer srv, Data.User user, JsonObject req, String task) throws IOException {
        boolean extern = req.has("extern") && req.get("extern").getAsBoolean();
        Data.Report rep = srv.report(extern, Long.parseLong(req.get("reportId").getAsString()));
        if (rep == null) return m("status", 0, "alias", "Report " + req.get("reportId").getAsString() + " not found");
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        List<String> lines = new ArrayList<>();
        lines.add("User: " + user.name + ", created " + df.format(new Date()));
        long from = 0, till = 0;
        for (JsonElement e : req.getAsJsonArray("params")) {
            String name = e.getAsJsonObject().get("name").getAsString();
            JsonElement v = e.getAsJsonObject().get("value");
            Data.Param p = null;
            for (Data.Param q : rep.params) if (q.name.equals(name)) p = q;
            if (p == null) return m("status", 0, "alias", "Unknown parameter " + name);
            String text = v.getAsString();
            if (p.type.equals("date")) {
                text = df.format(new Date(v.getAsLong()));
                if (name.equals("in_date_from")) from = v.getAsLong(); else till = v.getAsLong();
            } else if (name.equals("in_car_id")) {
                Data.Car c = srv.car(user, v.getAsLong());
                if (c == null) return m("status", 0, "alias", "No access to car " + text);
                text = c.name + " (" + c.carNo + ")";
            } else if (name.startsWith("in_group")) {
                Data.Group g = srv.group(user, v.getAsLong());
                if (g == null) return m("status", 0, "alias", "No access to group " + text);
                text = g.name;
            } else if (p.lib && !p.type.equals("text")) {
                JsonObject value = srv.data.byId(p.values, v.getAsLong());
                if (value != null) text = value.get("name").getAsString();
            }
            lines.add(p.description + ": " + text);
        }
        // A report may limit its period, as the server's own reports do for long tracks.
        if (rep.maxDays > 0 && till - from > rep.maxDays * 86400000L) {
            return m("status", 0, "alias", "The period of " + rep.name + " may not exceed " + rep.maxDays + " days");
        }
        String file = "report-" + task + ".pdf";
        // The stored PDF holds only the report name, the user, the creation time and the text of
        // each parameter. No report data is computed for it.
        srv.files.put(file, new Object[]{user, pdf(rep.name, lines)});
        return m("status", 1, "name", file);
    }

    static byte[] pdf(String title, List<String> lines) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA_BOLD, 16);
                cs.newLineAtOffset(50, 780);
                // The standard fonts cover Latin-1 only; other letters are printed as "?".
                cs.showText(title.replaceAll("[^\\x20-\\x7e]", "?"));
                cs.setFont(PDType1Font.HELVETICA, 11);
                cs.setLeading(18);
                for (String line : lines) {
                    cs.newLine();
                    cs.showText(line.replaceAll("[^\\x20-\\x7e]", "?"));
                }
                cs.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }
}
