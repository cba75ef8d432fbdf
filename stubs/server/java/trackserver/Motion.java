// Stand-in for the tracking server: moves one car along its cyclic track (seconds counted from the
// server start) and derives its fixes, samples, gauge values and events from it.
package trackserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class Motion {
    /** Grid of the recorded samples, ms from the server start. */
    static final long STEP = 30000;
    static final double MIN_PARKING = 300;

    final Data.Car car;
    final long t0;
    final double period, dist, tank, perKm;
    final double[] cum;
    final Data.Gauge fuel;
    /** Full cycles driven on one tank before the car refuels at the cycle start. */
    final int cyclesPerTank;

    static class Fix {
        long t;
        double s, lat, lon, speed, odo, c;
        int dir, k;
    }

    static class Ev {
        String type, info;
        Fix fix;
        long till;
        Data.Gauge gauge;

        Ev(String type, Fix fix, String info) {
            this.type = type;
            this.fix = fix;
            this.info = info;
        }
    }

    Motion(Data.Car car, long t0, double expenseOn100km, double maxTank) {
        this.car = car;
        this.t0 = t0;
        List<double[]> tr = car.track;
        cum = new double[tr.size()];
        for (int i = 1; i < cum.length; i++) {
            cum[i] = cum[i - 1] + metres(tr.get(i - 1)[1], tr.get(i - 1)[2], tr.get(i)[1], tr.get(i)[2]);
        }
        period = tr.get(tr.size() - 1)[0];
        dist = cum[cum.length - 1];
        tank = maxTank;
        perKm = expenseOn100km / 100;
        Data.Gauge f = null;
        for (Data.Gauge g : car.gauges) if (g.kind.equals("fuel")) f = g;
        fuel = f;
        cyclesPerTank = Math.max(1, (int) (0.6 * tank / Math.max(1e-9, dist / 1000 * perKm)));
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double p = Math.toRadians(lat2 - lat1), l = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(p / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(l / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private double[] pt(int i) {
        return car.track.get(i);
    }

    /** Position at time t (ms), whether or not the device sent it. */
    Fix at(long t) {
        double u = (t - t0) / 1000.0 + car.phase;
        int k = (int) Math.floor(u / period);
        double s = u - k * period;
        int i = 0;
        while (i < cum.length - 2 && pt(i + 1)[0] <= s) i++;
        double dt = pt(i + 1)[0] - pt(i)[0], d = cum[i + 1] - cum[i], f = dt > 0 ? (s - pt(i)[0]) / dt : 0;
        Fix x = new Fix();
        x.t = t;
        x.s = s;
        x.k = k;
        x.lat = pt(i)[1] + f * (pt(i + 1)[1] - pt(i)[1]);
        x.lon = pt(i)[2] + f * (pt(i + 1)[2] - pt(i)[2]);
        x.speed = d > 0 ? Math.round(d / dt * 36) / 10.0 : 0;
        x.c = cum[i] + f * d;
        x.odo = car.odometer * 1000 + k * dist + x.c;
        // A standing car keeps the heading of the last leg it drove.
        for (int j = 0, n = cum.length - 1; j < n; j++) {
            int m = Math.floorMod(i - j, n);
            if (cum[m + 1] > cum[m]) {
                double la1 = Math.toRadians(pt(m)[1]), la2 = Math.toRadians(pt(m + 1)[1]);
                double dl = Math.toRadians(pt(m + 1)[2] - pt(m)[2]);
                double b = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(la2),
                        Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dl)));
                x.dir = (int) Math.round((b + 360) % 360);
                break;
            }
        }
        return x;
    }

    long until() {
        return car.until == null ? Long.MAX_VALUE : t0 + (long) (car.until * 1000);
    }

    double[] gap(double s) {
        for (double[] g : car.gaps) if (s >= g[0] && s < g[1]) return g;
        return null;
    }

    /** The fix the device sent at time t, or null while it had no signal or had stopped. */
    Fix sample(long t) {
        if (t > until()) return null;
        Fix x = at(t);
        return gap(x.s) == null ? x : null;
    }

    /** The last fix sent at or before t. */
    Fix last(long t) {
        Fix x = at(Math.min(t, until()));
        double[] g = gap(x.s);
        return g == null ? x : at(x.t - (long) ((x.s - g[0]) * 1000));
    }

    /** The sample grid for a range: STEP, coarsened for long ranges unless fine. */
    static long step(long from, long to, boolean fine) {
        long step = STEP;
        while (!fine && (to - from) / step > 20000) step *= 2;
        return step;
    }

    /** Samples on the grid in [from, to]. */
    List<Fix> samples(long from, long to, boolean fine) {
        long step = step(from, to, fine);
        List<Fix> r = new ArrayList<>();
        for (long n = -Math.floorDiv(t0 - from, step); t0 + n * step <= to; n++) {
            Fix x = sample(t0 + n * step);
            if (x != null) r.add(x);
        }
        return r;
    }

    /** Fuel level in the tank at a fix: full after each refuel, spent by the model's expense. */
    double fuelLevel(Fix x) {
        return Math.round((0.95 * tank - (Math.floorMod(x.k, cyclesPerTank) * dist + x.c) / 1000 * perKm) * 10) / 10.0;
    }

    double gaugeValue(Data.Gauge g, Fix x) {
        return g.kind.equals("fuel") ? fuelLevel(x) : x.speed > 0 ? 1 : 0;
    }

    /** Zone crossings, parkings, signal losses and refuels of this car that begin in [from, to]. */
    List<Ev> events(long from, long to, List<Data.Zone> zones) {
        List<Ev> r = new ArrayList<>();
        Fix prev = null;
        for (Fix x : samples(from - STEP, to, true)) {
            if (prev != null && x.t >= from) {
                for (Data.Zone z : zones) {
                    boolean was = metres(prev.lat, prev.lon, z.lat, z.lon) <= z.r, is = metres(x.lat, x.lon, z.lat, z.lon) <= z.r;
                    if (was != is) r.add(new Ev(is ? "zone_in" : "zone_out", x, (is ? "Entered zone " : "Left zone ") + z.name));
                }
            }
            prev = x;
        }
        long k0 = (long) Math.floor(((from - t0) / 1000.0 + car.phase) / period);
        long k1 = (long) Math.floor(((to - t0) / 1000.0 + car.phase) / period);
        for (long k = k0; k <= k1 && k - k0 < 5000; k++) {
            for (int i = 0; i < cum.length - 1; i++) {
                double a = pt(i)[0], b = pt(i + 1)[0];
                if (cum[i + 1] == cum[i] && b - a >= MIN_PARKING) {
                    add(r, from, to, k, a, b, "parking", "Parking " + Math.round((b - a) / 60) + " min");
                }
            }
            for (double[] g : car.gaps) {
                add(r, from, to, k, g[0], g[1], "nosignal", "No signal " + Math.round((g[1] - g[0]) / 60) + " min");
            }
            if (fuel != null && Math.floorMod(k, cyclesPerTank) == 0) {
                Ev e = add(r, from, to, k, 0, 0, "refuel",
                        "Refuel " + Math.round(cyclesPerTank * dist / 1000 * perKm * 10) / 10.0 + " l");
                if (e != null) e.gauge = fuel;
            }
        }
        r.sort(Comparator.comparingLong(e -> e.fix.t));
        return r;
    }

    private Ev add(List<Ev> r, long from, long to, long k, double a, double b, String type, String info) {
        long t = t0 + (long) ((k * period + a - car.phase) * 1000);
        if (t < from || t > to || t > until()) return null;
        Ev e = new Ev(type, at(t), info);
        e.till = t + (long) ((b - a) * 1000);
        r.add(e);
        return e;
    }
}
