// Stand-in for the app's fleet server: admin data: HuGo rows (check-until and OBU error writes),
// server workers (status and interval writes) and the system status.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import static stubserver.FleetServer.*;

class AdminHandlers {
    static final String[] WORKER_STATES = {"0", "NotLoaded", "10", "Starting", "20", "Started", "40", "Stopping",
            "50", "Stopped", "60", "Executing"};

    static void register(FleetServer s) {
        s.route("/Vehicle/GetCurrentHugoStatusList", ADMIN, r -> {
            JSONArray out = new JSONArray();
            long now = System.currentTimeMillis();
            int generator = r.fleet.workers.get("EventGeneratorWorker").getInt("status") == 20 ? 3 : 1;
            for (Fleet.Vehicle v : r.fleet.find(r.user, r.str("filter", ""))) {
                JSONObject h = v.hugo;
                if (h == null)
                    continue;
                boolean checked = h.has("z") && unpack(h.getLong("z")) > now;
                out.put(new JSONObject().put("v", v.id).put("p", v.plate).put("m", h.getInt("m")).put("r", h.getInt("r"))
                        .put("g", h.getInt("g")).put("n", h.getInt("n")).put("h", h.getInt("h")).put("e", h.getInt("e"))
                        .put("b", h.getInt("b")).put("q", generator)
                        .put("z", checked ? h.get("z") : JSONObject.NULL).put("y", checked ? h.get("y") : JSONObject.NULL));
            }
            return out;
        });
        s.route("/Vehicle/ValidateHugoStatusUntil", ADMIN, r -> {
            JSONObject h = r.vehicle("vehicleId").hugo;
            long until = r.num("utcDateTime");
            if (h == null)
                return result(0, "The vehicle has no HuGo unit");
            if (until == -1) {
                h.remove("z");
                h.remove("y");
                return result(1, "Check removed");
            }
            try {
                unpack(until);
            } catch (RuntimeException e) {
                return result(0, "Bad date");
            }
            h.put("z", until).put("y", r.userName());
            return result(1, "Checked until " + local(unpack(until)));
        });
        s.route("/Vehicle/SignalObuError", ADMIN, r -> {
            Fleet.Vehicle v = r.vehicle("vehicleId");
            boolean start = r.str("isStart").equals("true");
            if (v.hugo == null)
                return result(false, "The vehicle has no HuGo unit");
            if (!r.fleet.obuRequests.add(v.id + "/" + r.str("requestId")))
                return result(false, "Request " + r.str("requestId") + " was already received");
            // m 2 while an error is reported; solving gives back the status it had before
            if (start == (v.hugo.getInt("m") == 2))
                return result(false, start ? "An error is already reported" : "No error is reported");
            if (start)
                v.hugo.put("m0", v.hugo.getInt("m"));
            v.hugo.put("m", start ? 2 : v.hugo.optInt("m0", 1));
            return result(true, start ? "Error reported" : "Error solved");
        });
        s.route("/ControlPanel/GetWorkerStatusList", ADMIN, r -> {
            JSONArray out = new JSONArray();
            long now = System.currentTimeMillis();
            for (String name : r.str("workerNames", String.join(",", r.fleet.workers.keySet())).split(",")) {
                JSONObject w = r.fleet.workers.get(name.trim());
                if (w == null)
                    continue;
                long since = w.getLong("since"), interval = w.getLong("interval");
                int status = w.getInt("status");
                long last = status == 20 ? now - (now - since) % interval : since;
                out.put(new JSONObject().put("Name", w.getString("name")).put("StatusId", status).put("Status", stateName(status))
                        .put("LastUpdate", gmt(last) + String.format(".%03d", last % 1000)).put("Interval", interval));
            }
            return out;
        });
        s.route("/ControlPanel/SetWorkerStatus", ADMIN, r -> {
            int status = (int) r.num("newStatus");
            if (status != 20 && status != 50)
                throw new Fail(400, "Unknown status " + status);
            worker(r).put("status", status).put("since", System.currentTimeMillis());
            return new JSONObject().put("success", true);
        });
        s.route("/ControlPanel/SetWorkerInterval", ADMIN, r -> {
            long ms = r.num("milliseconds");
            if (ms < 1000)
                throw new Fail(400, "Interval too short: " + ms);
            worker(r).put("interval", ms);
            return new JSONObject().put("success", true);
        });
        s.route("/ControlPanel/RequestPellenexSystemStatus", ADMIN, r -> {
            int running = 0;
            for (JSONObject w : r.fleet.workers.values())
                running += w.getInt("status") == 20 ? 1 : 0;
            int code = running == r.fleet.workers.size() ? 0 : running > 0 ? 1 : 2;
            JSONObject adapter = r.fleet.data.getJSONObject("adapter");
            return new JSONObject().put("systemStatusCode", code).put("systemStatusName", new String[]{"OK", "Degraded", "Down"}[code])
                    .put("adapterStatusCode", adapter.getInt("code")).put("adapterStatusName", adapter.getString("name"));
        });
    }

    /** The {success, message} answer that the HuGo screen reads. */
    private static JSONObject result(Object success, String message) throws Exception {
        return new JSONObject().put("success", success).put("message", message);
    }

    private static JSONObject worker(Req r) {
        JSONObject w = r.fleet.workers.get(r.str("workerName"));
        if (w == null)
            throw new Fail(404, "Unknown worker " + r.str("workerName"));
        return w;
    }

    private static String stateName(int status) {
        for (int i = 0; i < WORKER_STATES.length; i += 2)
            if (WORKER_STATES[i].equals("" + status))
                return WORKER_STATES[i + 1];
        return "Unknown";
    }
}
