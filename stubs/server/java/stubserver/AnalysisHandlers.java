// Stand-in for the app's fleet server: a vehicle's tracks, refuels, track points and samples, and
// the PDF reports, all computed from the requested dates.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import static stubserver.FleetServer.*;

class AnalysisHandlers {
    static void register(FleetServer s) {
        s.route("/Analysis/GetGridData", USER, r -> {
            Fleet.Vehicle v = r.vehicle("vehicleId");
            long now = System.currentTimeMillis();
            JSONArray items = new JSONArray();
            for (Fleet.Trip t : v.trips(r.time("fromDate"), r.time("toDate"), now))
                items.put(item(r.fleet, v, t, now));
            JSONObject j = v.json;
            return new JSONObject().put("Items", items).put("HasCanReader", v.can).put("HasFlowGauge", v.gauge)
                    .put("PreferredFuelSource", j.has("fuelSource") ? j.get("fuelSource") : JSONObject.NULL)
                    .put("PresetConsumption", v.consumption).put("IsMachinery", j.optBoolean("machinery"));
        });
        s.route("/Analysis/GetRefuelData", USER, r -> {
            Fleet.Vehicle v = r.vehicle("vehicleId");
            long from = r.time("from"), to = r.time("to"), end = Math.min(to, v.limit(System.currentTimeMillis()));
            JSONArray out = new JSONArray();
            for (int day = Fleet.day(from); day <= Fleet.lastDay(from, end); day++) {
                double[] f = v.refuel(day);
                if (f != null && f[0] >= from && f[1] <= end)
                    out.put(new JSONObject().put("Q", f[2]).put("ST", iso((long) f[0])).put("ET", iso((long) f[1]))
                            .put("IFL", v.fuel(v.at((long) f[0]))).put("FFL", v.fuel(v.at((long) f[1]))));
            }
            return new JSONObject().put("Refuels", out);
        });
        s.route("/Analysis/GetTrackData", USER, r -> {
            long from = r.time("noEarlierThan"), to = r.time("noLaterThan"), now = System.currentTimeMillis();
            long mask = r.num("requestedMeasurementType", 0);
            JSONArray tracks = new JSONArray();
            String image = "";
            for (String id : r.str("trackId").split("[+ ,]+")) {
                Fleet.Trip t = id.matches("\\d{1,18}") ? r.fleet.trip(Long.parseLong(id)) : null;
                if (t == null || !r.fleet.visible(r.user, t.v) || (t.priv && !r.right("p")))
                    continue;
                image = t.v.image;
                JSONArray points = new JSONArray(), samples = new JSONArray();
                long end = Math.min(Math.min(t.arrival, to), t.v.limit(now));
                // One sample a minute, on the minute, as the tracker records them.
                for (long time = Math.max(t.start, (from + Fleet.MIN - 1) / Fleet.MIN * Fleet.MIN); time <= end; time += Fleet.MIN) {
                    Fleet.Sample m = t.v.at(time);
                    if (m.driving || time == t.arrival)
                        points.put(new JSONObject().put("a", m.lat).put("o", m.lon).put("i", t.v.measurementId(time)).put("b", m.bearing));
                    samples.put(t.v.values(new JSONObject().put("i", m.ign ? 1 : 0).put("d", gmt(time)).put("s", m.speed),
                            mask, m, 2));
                }
                tracks.put(new JSONObject().put("i", t.id).put("m", points).put("d", samples));
            }
            return new JSONObject().put("t", tracks).put("c", image);
        });
        s.route("/Report/GetReportPDF", USER, r -> {
            Fleet.Vehicle v = r.vehicle("vehicleId");
            long from = r.time("from"), to = r.time("to"), now = System.currentTimeMillis();
            boolean fuel = r.str("Type").trim().equals("5"), showPrivate = r.str("showPrivate", "false").equals("true");
            if (!fuel && !r.str("Type").trim().equals("1"))
                throw new Fail(400, "Unknown report type " + r.str("Type"));
            String title = fuel ? "Fuel report" : "Routes report";
            List<String> lines = new ArrayList<>();
            lines.add(title + " - " + v.plate + " (" + v.name + ")");
            lines.add("Period: " + local(from) + " - " + local(to));
            lines.add("");
            double totalKm = 0, totalFuel = 0;
            for (int day = Fleet.day(from); day <= Fleet.lastDay(from, to); day++) {
                long dayEnd = Fleet.dayStart(day + 1) - 1;
                List<Fleet.Trip> trips = v.trips(Math.max(from, Fleet.dayStart(day)), Math.min(to, dayEnd), now);
                double km = 0;
                for (Fleet.Trip t : trips) {
                    if (t.priv && !showPrivate)
                        continue;
                    long end = Math.min(t.arrival, v.limit(now));
                    double tkm = t.km * t.fraction(end);
                    km += tkm;
                    if (!fuel)
                        lines.add(String.format(Locale.US, "%s - %s  %s -> %s  %.1f km", local(t.start).substring(0, 16),
                                local(end).substring(11, 16), t.from.name, t.to.name, tkm));
                }
                double[] refuel = v.refuel(day);
                boolean refuelled = refuel != null && refuel[0] >= from && refuel[1] <= Math.min(to, v.limit(now));
                double used = km * v.consumption / 100;
                if (fuel && !trips.isEmpty())
                    lines.add(String.format(Locale.US, "%s  %.1f km  %.1f l used  %s", local(Fleet.dayStart(day)).substring(0, 10),
                            km, used, refuelled ? "refuel " + refuel[2] + " l" : "no refuel"));
                totalKm += km;
                totalFuel += used;
            }
            lines.add("");
            lines.add(String.format(Locale.US, "Total: %.1f km, %.1f l (%.1f l/100km)", totalKm, totalFuel, v.consumption));
            String name = (title + "_" + v.plate + "_" + local(from).substring(0, 10) + "_" + local(to).substring(0, 10) + ".pdf").replace(' ', '_');
            byte[] pdf = pdf(lines);
            return new Reply(200, "application/pdf", pdf).header("Content-Disposition", "attachment; filename=\"" + name + "\"");
        });
    }

    private static JSONObject item(Fleet fleet, Fleet.Vehicle v, Fleet.Trip t, long now) throws Exception {
        long end = Math.min(t.arrival, v.limit(now)), stopEnd = Math.min(t.next, v.limit(now));
        Fleet.Sample a = v.at(t.start), b = v.at(end);
        double km = Fleet.round(t.km * t.fraction(end), 2), hours = (end - t.start) / (double) Fleet.HOUR;
        double driving = Math.max(end - t.driveStart, 0) / (double) Fleet.HOUR;
        return new JSONObject().put("TrackId", t.id).put("MergedTrackIds", "" + t.id).put("IsPrivate", t.priv)
                .put("EndPositionName", end < t.arrival ? fleet.where(b.lat, b.lon) : t.to.name)
                .put("StartDate", iso(t.start)).put("ArrivalDate", iso(end))
                .put("Length", km).put("AvgSpeed", driving > 0 ? Fleet.round(km / driving, 1) : 0)
                .put("Duration", hours).put("IdleTime", (t.driveStart - t.start) / (double) Fleet.HOUR)
                .put("StopDuration", end < t.arrival ? 0 : (stopEnd - t.arrival) / (double) Fleet.HOUR)
                .put("StartFuelLevel", v.fuel(a)).put("EndFuelLevel", v.fuel(b)).put("DieselMeterCount", v.dm)
                .put("StartCANFuel", v.can ? Fleet.round(v.odometer(a) * v.consumption / 100, 1) : JSONObject.NULL)
                .put("EndCANFuel", v.can ? Fleet.round(v.odometer(b) * v.consumption / 100, 1) : JSONObject.NULL)
                .put("FuelGauge", v.gauge ? Fleet.round(km * v.consumption / 100, 2) : JSONObject.NULL);
    }

    /** A plain PDF of text lines, 50 to a page, in Helvetica. */
    static byte[] pdf(List<String> lines) {
        int pages = Math.max(1, (lines.size() + 49) / 50);
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++)
            kids.append(4 + 2 * p).append(" 0 R ");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int p = 0; p < pages; p++) {
            StringBuilder text = new StringBuilder("BT /F1 10 Tf 14 TL 50 800 Td\n");
            for (String line : lines.subList(p * 50, Math.min(lines.size(), p * 50 + 50)))
                text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
            text.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * p) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int start = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
