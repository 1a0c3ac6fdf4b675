// Stand-in for the app's fleet server: points of interest (paged, changed since a date) and
// their fill pattern images.
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static stubserver.FleetServer.*;

class PoiHandlers {
    static void register(FleetServer s) {
        s.route("/Home/ListPoiMobile", USER, r -> {
            long since = r.str("changedSince", "").isEmpty() ? Long.MIN_VALUE : unpackOrFail(r.num("changedSince"));
            boolean progress = !r.str("includePoiProgress", "true").equals("false");
            List<JSONObject> changed = new ArrayList<>();
            for (JSONObject p : pois(r.fleet))
                if (r.fleet.loaded - (long) (p.getDouble("changedDaysAgo") * 24 * Fleet.HOUR) >= since)
                    changed.add(p);
            int size = (int) Math.max(1, r.num("pageSize", changed.size()));
            int page = (int) Math.max(1, r.num("page", 1));
            JSONArray items = new JSONArray();
            for (int i = (page - 1) * size; i < Math.min(changed.size(), page * size); i++)
                items.put(item(changed.get(i), progress));
            return new JSONObject().put("Items", items);
        });
        s.route("/Activity/GetPattern", USER, r -> {
            JSONArray patterns = r.fleet.data.getJSONArray("patterns");
            for (int i = 0; i < patterns.length(); i++) {
                JSONObject p = patterns.getJSONObject(i);
                if (p.getInt("id") != r.num("PatternId"))
                    continue;
                int c = color(p.getString("color"));
                String kind = p.getString("kind");
                byte[] png = png(16, 16, (x, y) -> (kind.equals("dots") ? x % 4 < 2 && y % 4 < 2
                        : kind.equals("rows") ? y % 4 < 2 : (x + y) % 8 < 2) ? c : 0);
                return new Reply(200, "image/png", png);
            }
            throw new Fail(404, "Unknown pattern " + r.str("PatternId"));
        });
    }

    private static long unpackOrFail(long packed) {
        try {
            return unpack(packed);
        } catch (RuntimeException e) {
            throw new Fail(400, "Bad changedSince " + packed);
        }
    }

    /** The data file's POIs, then the generated grid of square plots. */
    private static List<JSONObject> pois(Fleet fleet) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray list = fleet.data.getJSONArray("pois");
        for (int i = 0; i < list.length(); i++)
            out.add(list.getJSONObject(i));
        JSONObject g = fleet.data.optJSONObject("poiGrid");
        for (int i = 0; g != null && i < g.getInt("count"); i++) {
            double size = g.getDouble("size"), lat = g.getDouble("lat") + i / g.getInt("columns") * size * 1.5;
            double lon = g.getDouble("lon") + i % g.getInt("columns") * size * 1.5;
            out.add(new JSONObject().put("id", g.getInt("firstId") + i).put("name", g.getString("name") + " " + (i + 1))
                    .put("color", g.getString("color")).put("status", g.getString("status")).put("pattern", g.getInt("pattern"))
                    .put("progress", i % 101).put("changedDaysAgo", g.getDouble("changedDaysAgo"))
                    .put("outline", new JSONArray().put(new JSONArray().put(lat + size).put(lon))
                            .put(new JSONArray().put(lat + size).put(lon + size)).put(new JSONArray().put(lat).put(lon + size))
                            .put(new JSONArray().put(lat).put(lon))));
        }
        return out;
    }

    /** One POI in the compact form the app parses: a circle (pt 1) or a polygon (pt 2). */
    private static JSONObject item(JSONObject p, boolean progress) throws Exception {
        JSONObject o = new JSONObject().put("i", p.getInt("id")).put("n", p.getString("name"))
                .put("d", p.isNull("description") ? JSONObject.NULL : p.optString("description", ""))
                .put("c", p.getString("color")).put("psn", p.getString("status"))
                .put("pa", p.has("pattern") ? p.getInt("pattern") : JSONObject.NULL)
                .put("pr", progress && p.has("progress") ? p.getDouble("progress") : JSONObject.NULL);
        JSONArray outline = p.optJSONArray("outline"), cp = new JSONArray();
        if (outline == null) {
            double lat = p.getDouble("lat"), lon = p.getDouble("lon"), radius = p.getDouble("radius");
            double dLat = radius / 111320, dLon = dLat / Math.cos(Math.toRadians(lat));
            return o.put("pt", 1).put("r", (int) radius).put("ca", lat).put("co", lon)
                    .put("a", Fleet.round(Math.PI * radius * radius / 1e6, 4))
                    .put("a1", lat + dLat).put("a2", lat - dLat).put("o1", lon - dLon).put("o2", lon + dLon).put("cp", cp);
        }
        double north = -90, south = 90, west = 180, east = -180, sumLat = 0, sumLon = 0, area = 0;
        for (int i = 0; i < outline.length(); i++) {
            double lat = outline.getJSONArray(i).getDouble(0), lon = outline.getJSONArray(i).getDouble(1);
            JSONArray next = outline.getJSONArray((i + 1) % outline.length());
            area += (lon * next.getDouble(0) - next.getDouble(1) * lat) * 111.32 * Math.cos(Math.toRadians(lat)) * 110.574;
            north = Math.max(north, lat);
            south = Math.min(south, lat);
            west = Math.min(west, lon);
            east = Math.max(east, lon);
            sumLat += lat;
            sumLon += lon;
            cp.put(new JSONObject().put("a", lat).put("o", lon));
        }
        return o.put("pt", 2).put("r", 0).put("ca", sumLat / outline.length()).put("co", sumLon / outline.length())
                .put("a", Fleet.round(Math.abs(area) / 2, 4)).put("a1", north).put("a2", south).put("o1", west).put("o2", east).put("cp", cp);
    }
}
