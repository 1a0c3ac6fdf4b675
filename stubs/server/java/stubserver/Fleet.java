// Stand-in for the app's fleet server: its data (loaded from /fleet-data.json) and the
// deterministic simulation of each vehicle's days that the endpoints compute their answers from.
// Every vehicle drives its list of trips once per 'period' minutes from local midnight, every day;
// positions, speeds, fuel and events at any instant follow from that schedule.
package stubserver;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class Fleet {
    static final long MIN = 60000, HOUR = 3600000;
    /** Measurement and event ids count minutes from this day (2024-01-01). */
    static final int BASE_DAY = (int) LocalDate.of(2024, 1, 1).toEpochDay();
    static final long BASE_MIN = BASE_DAY * 1440L;
    static final String[] CODES = {"s", "i", "t", "bV", "tl", "o"};
    static final long[] BITS = {1, 2, 8, 32, 8192, 8589934592L};
    static final String[] TITLES = {"Speed", "Ignition", "Temperature", "Battery voltage", "Fuel level", "Odometer"};

    final JSONObject data;
    final long loaded = System.currentTimeMillis();
    final List<Place> places = new ArrayList<>();
    final List<Vehicle> vehicles = new ArrayList<>();
    final Map<String, JSONObject> workers = new LinkedHashMap<>();
    final List<JSONObject> messages = new ArrayList<>();
    final Set<String> obuRequests = new HashSet<>();
    int lastMessageId;

    static class Place {
        String name;
        double lat, lon;
        boolean zone;
    }

    static class Trip {
        Vehicle v;
        int id;
        long start, driveStart, arrival, next;
        Place from, to;
        double km;
        boolean priv;

        /** Share of the way covered at t: smooth start and stop. */
        double fraction(long t) {
            double g = Math.max(0, Math.min(1, (t - driveStart) / (double) (arrival - driveStart)));
            return (1 - Math.cos(Math.PI * g)) / 2;
        }

        double avgSpeed() {
            return km / ((arrival - driveStart) / (double) HOUR);
        }
    }

    static class Sample {
        long t;
        double lat, lon, speed, dayKm;
        int bearing;
        boolean ign, driving;
        Trip trip;
    }

    static class Event {
        int id, type, status;
        long start, end;
        double value;
        Vehicle v;
    }

    Fleet() throws Exception {
        try (InputStream in = Fleet.class.getResourceAsStream("/fleet-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray ps = data.getJSONArray("places");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject o = ps.getJSONObject(i);
            Place p = new Place();
            p.name = o.getString("name");
            p.lat = o.getDouble("lat");
            p.lon = o.getDouble("lon");
            p.zone = o.optBoolean("zone");
            places.add(p);
        }
        JSONArray vs = data.getJSONArray("vehicles");
        for (int i = 0; i < vs.length(); i++)
            vehicles.add(new Vehicle(i, vs.getJSONObject(i)));
        JSONArray ws = data.getJSONArray("workers");
        for (int i = 0; i < ws.length(); i++) {
            JSONObject w = ws.getJSONObject(i);
            w.put("since", loaded - HOUR);
            workers.put(w.getString("name"), w);
        }
        JSONArray cs = data.getJSONArray("chat");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            Vehicle v = vehicle(c.getInt("vehicle"));
            long time = loaded - c.getLong("minutesAgo") * MIN;
            String from = c.getString("from");
            addMessage(v, from, c.getString("text"), time, from.isEmpty() || time <= v.lastSeen ? 1 : 0, c.getBoolean("read") ? 1 : 0);
        }
    }

    JSONObject addMessage(Vehicle v, String from, String text, long time, int delivered, int read) throws Exception {
        JSONObject m = new JSONObject().put("id", ++lastMessageId).put("vehicle", v.id).put("from", from)
                .put("text", text).put("time", time).put("dl", delivered).put("r", read);
        messages.add(m);
        return m;
    }

    JSONObject user(String name) {
        JSONArray us = data.optJSONArray("users");
        for (int i = 0; i < us.length(); i++)
            if (us.optJSONObject(i).optString("name").equalsIgnoreCase(name))
                return us.optJSONObject(i);
        return null;
    }

    Vehicle vehicle(int id) {
        for (Vehicle v : vehicles)
            if (v.id == id)
                return v;
        return null;
    }

    boolean visible(JSONObject user, Vehicle v) {
        JSONArray only = user == null ? null : user.optJSONArray("vehicles");
        if (only == null)
            return user != null;
        for (int i = 0; i < only.length(); i++)
            if (only.optInt(i) == v.id)
                return true;
        return false;
    }

    /** The user's vehicles matching the app's filter: "" all, "id:N", or text in plate, name or group. */
    List<Vehicle> find(JSONObject user, String filter) {
        List<Vehicle> out = new ArrayList<>();
        String f = filter == null ? "" : filter.trim().toLowerCase();
        for (Vehicle v : vehicles) {
            if (!visible(user, v))
                continue;
            if (f.startsWith("id:") ? f.substring(3).trim().equals("" + v.id)
                    : (v.plate + " " + v.name + " " + v.group).toLowerCase().contains(f))
                out.add(v);
        }
        return out;
    }

    /** The trip behind a track id, or null. */
    Trip trip(long id) {
        int vIdx = (int) (id % 100), index = (int) (id / 100 % 100), day = (int) (id / 10000) + BASE_DAY;
        if (id < 0 || vIdx >= vehicles.size())
            return null;
        List<Trip> trips = vehicles.get(vIdx).trips(day);
        return index < trips.size() ? trips.get(index) : null;
    }

    static int day(long t) {
        return (int) Instant.ofEpochMilli(t).atZone(FleetServer.zone()).toLocalDate().toEpochDay();
    }

    /** The last day of a period that a request is answered for: at most 92 days after its first. */
    static int lastDay(long from, long end) {
        return Math.min(day(end), day(from) + 92);
    }

    static long dayStart(int day) {
        return LocalDate.ofEpochDay(day).atStartOfDay(FleetServer.zone()).toInstant().toEpochMilli();
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double round(double x, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(x * f) / f;
    }

    /** The resolved address of a position: the nearest place, or the distance to it. */
    String where(double lat, double lon) {
        Place best = null;
        double d = Double.MAX_VALUE;
        for (Place p : places) {
            double k = km(lat, lon, p.lat, p.lon);
            if (k < d) {
                d = k;
                best = p;
            }
        }
        return d < 0.3 ? best.name : String.format(Locale.US, "%.1f km from %s", d, best.name);
    }

    class Vehicle {
        final int idx, id, ts, dm, period, refuelAfter;
        final String name, plate, group, image;
        final double consumption, fuel0, odometer, voltage, dailyKm;
        final boolean chat, can, gauge;
        final long lastSeen;
        final JSONObject json, hugo;
        final JSONArray defs;

        Vehicle(int idx, JSONObject o) throws Exception {
            this.idx = idx;
            json = o;
            id = o.getInt("id");
            name = o.getString("name");
            plate = o.getString("plate");
            group = o.optString("group");
            image = o.getString("image");
            ts = o.optInt("ts");
            dm = o.optInt("dm");
            chat = o.optBoolean("chat");
            can = o.optBoolean("can");
            gauge = o.optBoolean("gauge");
            consumption = o.getDouble("consumption");
            fuel0 = o.getDouble("fuel0");
            odometer = o.getDouble("odometer");
            voltage = o.optDouble("voltage", 12);
            refuelAfter = o.has("refuelAfter") ? o.getInt("refuelAfter") : Integer.MIN_VALUE;
            hugo = o.optJSONObject("hugo");
            period = o.getInt("period");
            defs = o.getJSONArray("trips");
            lastSeen = o.has("offlineHours") ? loaded - (long) (o.getDouble("offlineHours") * HOUR) : Long.MAX_VALUE;
            double sum = 0;
            for (int i = 0; i < defs.length(); i++) {
                Place a = places.get(defs.getJSONObject(i).getInt("from")), b = places.get(defs.getJSONObject(i).getInt("to"));
                sum += km(a.lat, a.lon, b.lat, b.lon);
            }
            dailyKm = sum * (1440 / period);
        }

        /** Data ends at lastSeen for a vehicle that went offline. */
        long limit(long now) {
            return Math.min(now, lastSeen);
        }

        boolean offline(long now) {
            return now > lastSeen;
        }

        List<Trip> trips(int day) {
            List<Trip> list = new ArrayList<>();
            long start = dayStart(day);
            for (int k = 0; k < 1440 / period; k++)
                for (int i = 0; i < defs.length(); i++) {
                    JSONObject d = defs.optJSONObject(i);
                    Trip t = new Trip();
                    t.v = this;
                    t.id = ((day - BASE_DAY) * 100 + list.size()) * 100 + idx;
                    t.from = places.get(d.optInt("from"));
                    t.to = places.get(d.optInt("to"));
                    t.km = km(t.from.lat, t.from.lon, t.to.lat, t.to.lon);
                    t.priv = d.optBoolean("private");
                    t.start = start + (k * period + d.optInt("start")) * MIN;
                    t.driveStart = t.start + d.optInt("idle") * MIN;
                    t.arrival = t.driveStart + d.optInt("drive") * MIN;
                    list.add(t);
                }
            for (int i = 0; i < list.size(); i++)
                list.get(i).next = i + 1 < list.size() ? list.get(i + 1).start
                        : dayStart(day + 1) + defs.optJSONObject(0).optInt("start") * MIN;
            return list;
        }

        /** Trips overlapping [from, to] that had started by the time data ends. */
        List<Trip> trips(long from, long to, long now) {
            List<Trip> out = new ArrayList<>();
            long end = Math.min(to, limit(now));
            for (int day = day(from); day <= lastDay(from, end); day++)
                for (Trip t : trips(day))
                    if (t.start <= end && t.arrival >= from)
                        out.add(t);
            return out;
        }

        Sample at(long t) {
            int day = day(t);
            Trip cur = null;
            double before = 0;
            for (Trip tr : trips(day)) {
                if (tr.start > t)
                    break;
                if (cur != null)
                    before += cur.km;
                cur = tr;
            }
            Sample s = new Sample();
            s.t = t;
            if (cur == null) {
                List<Trip> prev = trips(day - 1);
                cur = prev.get(prev.size() - 1);
            } else
                s.dayKm = before + cur.km * cur.fraction(t);
            s.trip = cur;
            s.bearing = (int) Math.round((Math.toDegrees(Math.atan2((cur.to.lon - cur.from.lon) * Math.cos(Math.toRadians(cur.from.lat)),
                    cur.to.lat - cur.from.lat)) + 360) % 360);
            Place at = t < cur.driveStart ? cur.from : cur.to;
            s.lat = at.lat;
            s.lon = at.lon;
            s.ign = t < cur.arrival;
            if (t >= cur.driveStart && t < cur.arrival) {
                double f = cur.fraction(t), g = (t - cur.driveStart) / (double) (cur.arrival - cur.driveStart);
                s.driving = true;
                s.lat = round(cur.from.lat + (cur.to.lat - cur.from.lat) * f, 6);
                s.lon = round(cur.from.lon + (cur.to.lon - cur.from.lon) * f, 6);
                s.speed = round(cur.avgSpeed() * Math.PI / 2 * Math.sin(Math.PI * g), 1);
            }
            return s;
        }

        /** The day's refuel: start, end, litres (the day's consumption), or null. */
        double[] refuel(int day) {
            List<Trip> list = trips(day);
            int i = refuelAfter < 0 ? list.size() + refuelAfter : refuelAfter;
            if (i < 0 || i >= list.size())
                return null;
            long start = list.get(i).arrival + 2 * MIN;
            return new double[]{start, start + 8 * MIN, round(dailyKm * consumption / 100, 1)};
        }

        double fuel(Sample s) {
            double level = fuel0 - consumption * s.dayKm / 100;
            double[] r = refuel(day(s.t));
            if (r != null && s.t >= r[0])
                level += r[2] * Math.min(1, (s.t - r[0]) / (r[1] - r[0]));
            return round(level, 1);
        }

        /** The data's odometer value holds at today's midnight. */
        double odometer(Sample s) {
            return round(Math.max(0, odometer + dailyKm * (day(s.t) - day(loaded)) + s.dayKm), 1);
        }

        /** A measurement by its code, or null when this vehicle has no such series. */
        Object value(String code, Sample s) {
            if (!code.equals("s") && !code.equals("i") && !series().contains(code))
                return null;
            double wave = Math.sin(s.t / (double) MIN * 0.7);
            switch (code) {
                case "s": return s.speed;
                case "i": return s.ign ? 1 : 0;
                case "tl": return fuel(s);
                case "o": return odometer(s);
                case "bV": return round((s.ign ? 2.35 : 2.1) * voltage / 2 + 0.1 * wave, 2);
                case "t": return round(-18 + 1.5 * Math.sin(2 * Math.PI * s.t / (90.0 * MIN)) + (s.ign ? 0 : 3), 1);
                default: return null;
            }
        }

        /** Puts each measurement from CODES[first] on that the mask asks for and this vehicle has. */
        JSONObject values(JSONObject out, long mask, Sample s, int first) throws Exception {
            for (int i = first; i < CODES.length; i++)
                if ((mask & BITS[i]) != 0 && value(CODES[i], s) != null)
                    out.put(CODES[i], value(CODES[i], s));
            return out;
        }

        List<String> series() {
            List<String> out = new ArrayList<>();
            JSONArray a = json.optJSONArray("series");
            for (int i = 0; a != null && i < a.length(); i++)
                out.add(a.optString(i));
            return out;
        }

        /** 1 stationary, 2 moving, 3 not connected, 4 stopped with the engine on. */
        int status(long now) {
            if (offline(now))
                return 3;
            Sample s = at(now);
            return s.driving ? 2 : s.ign ? 4 : 1;
        }

        /** When the current status began. */
        long since(long now) {
            if (offline(now))
                return lastSeen;
            Sample s = at(now);
            return s.driving ? s.trip.driveStart : s.ign ? s.trip.start : s.trip.arrival;
        }

        long measurementId(long t) {
            return (t / MIN - BASE_MIN) * 64 + idx;
        }

        /** The day's events, made from its trips: idling, zone exit, overspeed, zone entry, refuel. */
        List<Event> events(int day) {
            List<Event> out = new ArrayList<>();
            double limit = json.optDouble("limit", 90);
            double[] r = refuel(day);
            for (Trip t : trips(day)) {
                long idle = t.driveStart - t.start;
                if (idle >= 5 * MIN)
                    event(out, 4, t.start, t.driveStart, idle / MIN);
                if (t.from.zone)
                    event(out, 8, t.driveStart, t.driveStart, 0);
                if (t.avgSpeed() * Math.PI / 2 > limit) {
                    long mid = (t.driveStart + t.arrival) / 2;
                    event(out, 1, mid - MIN, mid + MIN, round(t.avgSpeed() * Math.PI / 2, 1));
                }
                if (t.to.zone)
                    event(out, 7, t.arrival, t.arrival, 0);
                if (r != null && r[0] > t.arrival && r[0] < t.next)
                    event(out, 6, (long) r[0], (long) r[1], r[2]);
            }
            return out;
        }

        private void event(List<Event> out, int type, long start, long end, double value) {
            Event e = new Event();
            e.v = this;
            e.type = type;
            e.start = start;
            e.end = end;
            e.value = value;
            e.id = (int) measurementId(start);
            e.status = 10 * (1 + (int) (start / MIN % 4));
            out.add(e);
        }
    }
}
