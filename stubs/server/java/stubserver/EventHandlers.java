// Stand-in for the app's fleet server: events (made from the vehicles' trips), event types,
// vehicle notifications (service reminders) and clients.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static stubserver.FleetServer.*;

class EventHandlers {
    /**
     * Event type ids 1-8: overspeed, harsh acceleration, harsh braking, excessive idling, fuel drop,
     * refuel, zone entry, zone exit (the app names them itself).
     */
    static final int TYPES = 8;

    static void register(FleetServer s) {
        s.route("/Event/GetGridData", USER, r -> {
            long from = r.time("fromDate"), to = r.time("toDate"), now = System.currentTimeMillis();
            int vehicleId = (int) r.num("vehicleId"), clientId = (int) r.num("clientId", -1);
            long fromId = r.num("fromEventId", 0);
            List<String> statuses = set(r.str("eventStatuses", null)), types = set(r.str("eventTypes", null));
            List<Fleet.Event> found = new ArrayList<>();
            for (Fleet.Vehicle v : r.fleet.find(r.user, vehicleId > 0 ? "id:" + vehicleId : "")) {
                if (clientId > 0 && v.json.optInt("client") != clientId)
                    continue;
                long end = Math.min(to, v.limit(now));
                for (int day = Fleet.day(from); day <= Fleet.lastDay(from, end); day++)
                    for (Fleet.Event e : v.events(day))
                        if (e.start >= from && e.start <= end && e.id >= fromId
                                && (statuses == null || statuses.contains("" + e.status)) && (types == null || types.contains("" + e.type)))
                            found.add(e);
            }
            found.sort((a, b) -> Integer.compare(a.id, b.id));
            JSONArray out = new JSONArray();
            for (Fleet.Event e : found)
                out.put(new JSONObject().put("EventId", e.id).put("EventTypeId", e.type).put("EventStatusId", e.status)
                        .put("VehicleId", e.v.id).put("VehicleLicensePlate", e.v.plate).put("NumericValue", e.value)
                        .put("StartDate", gmt(e.start)).put("EndDate", e.end <= now ? gmt(e.end) : JSONObject.NULL));
            return out;
        });
        s.route("/Event/GetEventTypes", USER, r -> {
            JSONArray out = new JSONArray();
            for (int id = 1; id <= TYPES; id++)
                out.put(new JSONObject().put("Id", id));
            return out;
        });
        s.route("/Vehicle/NotificationListJs", USER, r -> {
            JSONArray items = new JSONArray(), list = r.fleet.data.getJSONArray("notifications");
            int clientId = (int) r.num("clientId", -1);
            long now = System.currentTimeMillis(), today = Fleet.dayStart(Fleet.day(now));
            for (int i = 0; i < list.length() && r.str("entityType", "1").equals("1"); i++) {
                JSONObject n = list.getJSONObject(i);
                Fleet.Vehicle v = r.fleet.vehicle(n.getInt("vehicle"));
                if (!r.fleet.visible(r.user, v) || (clientId > 0 && v.json.optInt("client") != clientId))
                    continue;
                long start = today - n.getLong("startDaysAgo") * 24 * Fleet.HOUR, due = today + n.getLong("dueInDays") * 24 * Fleet.HOUR;
                int ds = (int) (v.dailyKm * n.getLong("startDaysAgo"));
                boolean km = n.getBoolean("km");
                int state = n.getInt("state"), check = state == 4 ? 3
                        : km ? (ds >= n.getInt("warnKm") ? 2 : ds >= n.getInt("warnKm") * 0.9 ? 1 : 0)
                        : (due < now ? 2 : due - n.getInt("noticeDays") * 24 * Fleet.HOUR < now ? 1 : 0);
                items.put(new JSONObject().put("i", n.getInt("id")).put("ei", v.id).put("lp", v.plate).put("n", n.getString("name"))
                        .put("r", n.getString("remarks")).put("s", gmt(start)).put("e", gmt(due)).put("d", km).put("ds", ds)
                        .put("c", gmt(start)).put("l", gmt(start)).put("st", state).put("ws", n.getInt("noticeDays")).put("cr", check)
                        .put("wd", km ? n.getInt("warnKm") : JSONObject.NULL).put("nd", gmt(check > 0 ? today : start)));
            }
            return new JSONObject().put("Items", items);
        });
        s.route("/Vehicle/GetClientList", ADMIN, r -> {
            JSONArray out = new JSONArray(), clients = r.fleet.data.getJSONArray("clients");
            if (r.str("includeAllEntitiesOption", "false").equals("true"))
                out.put(new JSONObject().put("clientId", -1).put("label", "All clients"));
            for (int i = 0; i < clients.length(); i++)
                if (clients.getJSONObject(i).getString("label").toLowerCase().contains(r.str("filter", "").toLowerCase()))
                    out.put(clients.getJSONObject(i));
            return out;
        });
    }

    /** "10|30" as a list; an absent parameter (null) means no filter, an empty one matches nothing. */
    private static List<String> set(String s) {
        return s == null ? null : Arrays.asList(s.replace(" ", "").split("\\|"));
    }
}
