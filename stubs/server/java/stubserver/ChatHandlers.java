// Stand-in for the app's fleet server: chat with the vehicles' drivers: the chat car list with
// message counts, a vehicle's messages, sending and marking read.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import static stubserver.FleetServer.*;

class ChatHandlers {
    static void register(FleetServer s) {
        s.route("/Mobile/GetVehiclesByFilterChat", CHAT, r -> {
            JSONArray out = new JSONArray();
            long now = System.currentTimeMillis();
            for (Fleet.Vehicle v : r.fleet.find(r.user, r.str("filter", ""))) {
                if (!v.chat)
                    continue;
                int unread = 0, unconfirmed = 0, undelivered = 0;
                long last = 0;
                for (JSONObject m : r.fleet.messages)
                    if (m.getInt("vehicle") == v.id) {
                        boolean fromDriver = m.getString("from").isEmpty();
                        unread += fromDriver && m.getInt("r") == 0 ? 1 : 0;
                        unconfirmed += !fromDriver && m.getInt("r") == 0 ? 1 : 0;
                        undelivered += !fromDriver && m.getInt("dl") == 0 ? 1 : 0;
                        last = Math.max(last, m.getLong("time"));
                    }
                Fleet.Sample cur = v.at(v.limit(now));
                out.put(LiveHandlers.car(v, now).put("CS", v.offline(now) ? -1 : cur.ign ? 1 : 0).put("URC", unread)
                        .put("UCC", unconfirmed).put("UDC", undelivered).put("VD", v.json.optInt("device"))
                        .put("DN", v.json.isNull("driver") ? JSONObject.NULL : v.json.getString("driver"))
                        .put("LM", last > 0 ? gmt(last) : "2012-01-01T00:00:00"));
            }
            return new JSONObject().put("data", out);
        });
        s.route("/Mobile/GetChatMessages", CHAT, r -> {
            Fleet.Vehicle v = chatVehicle(r);
            JSONArray out = new JSONArray();
            for (JSONObject m : r.fleet.messages)
                if (m.getInt("vehicle") == v.id)
                    out.put(message(m, r.userName()));
            return out;
        });
        s.route("/Mobile/SendChatMessage", CHAT, r -> {
            Fleet.Vehicle v = chatVehicle(r);
            String text = new JSONObject(r.str("message")).optString("t", "").trim();
            if (text.isEmpty())
                throw new Fail(400, "Empty message");
            long now = System.currentTimeMillis();
            return message(r.fleet.addMessage(v, r.userName(), text, now, v.offline(now) ? 0 : 1, 0), r.userName());
        });
        s.route("/Mobile/ReadChatMessage", CHAT, r -> {
            Fleet.Vehicle v = chatVehicle(r);
            for (JSONObject m : r.fleet.messages)
                if (m.getInt("vehicle") == v.id && m.getLong("id") == r.num("messageId") && m.getString("from").isEmpty()) {
                    m.put("r", 1);
                    return "true";
                }
            return "false";
        });
    }

    private static Fleet.Vehicle chatVehicle(Req r) {
        Fleet.Vehicle v = r.vehicle("vehicleId");
        if (!v.chat)
            throw new Fail(404, "No chat with vehicle " + v.id);
        return v;
    }

    /** A message as the app's MessageJSON.fromJSON reads it; s is 1 for the asking user's own messages. */
    private static JSONObject message(JSONObject m, String user) throws Exception {
        return new JSONObject().put("i", m.getInt("id")).put("d", gmt(m.getLong("time")))
                .put("s", m.getString("from").equalsIgnoreCase(user) ? 1 : 0).put("dl", m.getInt("dl")).put("r", m.getInt("r"))
                .put("f", 0).put("t", m.getString("text")).put("mk", 0).put("sq", 1).put("ts", 1);
    }
}
