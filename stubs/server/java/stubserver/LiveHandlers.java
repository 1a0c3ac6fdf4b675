// Stand-in for the app's fleet server: vehicle lists, live status and positions, measurements,
// data series and status totals.
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static stubserver.FleetServer.*;

class LiveHandlers {
    static void register(FleetServer s) {
        s.route("/Mobile/GetVehiclesByFilter", USER, r -> {
            JSONArray out = new JSONArray();
            long now = System.currentTimeMillis();
            for (Fleet.Vehicle v : r.fleet.find(r.user, r.str("filter", "")))
                out.put(car(v, now));
            return new JSONObject().put("data", out);
        });
        s.route("/Live/GetVehicleStatusList", USER, r -> {
            JSONArray out = new JSONArray();
            long now = System.currentTimeMillis();
            for (Fleet.Vehicle v : vehicles(r, "vehicleIdList")) {
                Fleet.Sample last = v.at(v.limit(now));
                long age = now - v.since(now);
                out.put(new JSONObject().put("i", v.id).put("s", v.status(now)).put("lp", v.plate)
                        .put("a", (now - last.t) / Fleet.MIN).put("sl", r.fleet.where(last.lat, last.lon))
                        .put("lscm", age >= Fleet.HOUR ? age / Fleet.HOUR + "h " + age % Fleet.HOUR / Fleet.MIN + "m" : age / Fleet.MIN + "m")
                        .put("v", local(last.t)));
            }
            return out;
        });
        s.route("/Live/GetLiveData", USER, r -> {
            JSONArray out = new JSONArray();
            long now = System.currentTimeMillis();
            long minutes = Math.max(0, r.num("forThisManyMinutes", 0));
            for (Fleet.Vehicle v : vehicles(r, "vehicleId")) {
                long end = v.limit(now) / Fleet.MIN * Fleet.MIN;
                Fleet.Sample cur = v.at(end);
                JSONArray points = new JSONArray();
                for (long t = end - minutes * Fleet.MIN; t <= end && minutes > 0; t += Fleet.MIN) {
                    Fleet.Sample p = v.at(t);
                    if (p.ign)
                        points.put(new JSONObject().put("Latitude", p.lat).put("Longitude", p.lon).put("Id", v.measurementId(t)));
                }
                out.put(new JSONObject().put("cLat", cur.lat).put("cLon", cur.lon).put("mId", v.measurementId(end))
                        .put("cs", cur.speed).put("cb", cur.bearing)
                        .put("TH_", new JSONArray().put(new JSONObject().put("Points", points)))
                        .put("V_", new JSONObject().put("Id", v.id).put("Lp", v.plate).put("C", v.image)
                                .put("s", v.status(now)).put("DM", v.dm)));
            }
            return out;
        });
        s.route("/Home/GetMeasurement", USER, r -> {
            Fleet.Vehicle v = r.vehicle("vehicleId");
            long id = r.num("id");
            if (id % 64 != v.idx)
                throw new Fail(404, "Unknown measurement " + id);
            long mask = r.num("requestedMeasurementType", 0);
            Fleet.Sample m = v.at((id / 64 + Fleet.BASE_MIN) * Fleet.MIN);
            JSONObject out = v.values(new JSONObject().put("d", local(m.t)).put("lat", m.lat).put("lon", m.lon)
                    .put("l", r.fleet.where(m.lat, m.lon)), mask, m, 0);
            if ((mask & 2) != 0)
                out.put("i", m.ign ? "On" : "Off");
            return out;
        });
        s.route("/Analysis/GetAvailableDataSeries", USER, r -> {
            Fleet.Vehicle v = r.vehicle("vehicleId");
            JSONArray out = new JSONArray();
            List<String> series = v.series();
            for (int i = 0; i < Fleet.CODES.length; i++)
                if (i < 2 || series.contains(Fleet.CODES[i]))
                    out.put(new JSONObject().put("MeasurementTitle", Fleet.TITLES[i]).put("Value", Fleet.BITS[i]));
            return out;
        });
        s.route("/Live/GetVehicleStatusTotals", ADMIN, r -> {
            long now = System.currentTimeMillis();
            JSONArray out = new JSONArray();
            for (int status = 1; status <= 5; status++) {
                int count = 0;
                long min = 0, max = 0;
                for (Fleet.Vehicle v : r.fleet.find(r.user, r.str("filter", "")))
                    if (v.status(now) == status) {
                        long age = (now - v.since(now)) / 1000;
                        min = count == 0 ? age : Math.min(min, age);
                        max = Math.max(max, age);
                        count++;
                    }
                out.put(new JSONObject().put("s", status).put("c", count).put("m", min).put("a", max).put("M", max));
            }
            return out;
        });
    }

    /** A vehicle row of the app's car lists. */
    static JSONObject car(Fleet.Vehicle v, long now) throws Exception {
        JSONObject o = new JSONObject().put("I", v.id).put("N", v.name).put("L", v.plate).put("D", v.group)
                .put("S", v.status(now)).put("ts", v.ts).put("C", v.chat ? 1 : 0).put("hh", v.hugo != null ? 1 : 0);
        if (v.hugo != null)
            o.put("hm", v.hugo.getInt("m") > 0 ? 1 : 0).put("hr", 1).put("hb", v.hugo.getInt("b"));
        return o;
    }

    /** The user's vehicles in a comma list parameter ("5,9," or "5, 9"); unknown ids are left out. */
    static List<Fleet.Vehicle> vehicles(Req r, String param) {
        List<Fleet.Vehicle> out = new ArrayList<>();
        for (String id : r.str(param).split("[, ]+")) {
            Fleet.Vehicle v = id.matches("-?\\d{1,9}") ? r.fleet.vehicle(Integer.parseInt(id)) : null;
            if (v != null && r.fleet.visible(r.user, v))
                out.add(v);
        }
        return out;
    }
}
