/*
 * Checks the POI screen against fleet-data.json, a classpath fixture holding the server's POIs,
 * patterns and grid count. Each test starts from fresh POI databases and, through openPoiScreen,
 * signs in as admin and waits until the first sync has filled the list and the pattern table.
 * After each test it waits for the screen's loading dialogs to close. The helpers read texts from
 * the map panel or the whole window, find overlays on the osmdroid MapView, and feed GPS fixes
 * through Robolectric's LocationManager shadow, with Location.distanceBetween as the reference for
 * the shown distance.
 */
package ro.pellenex.pelleNex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ro.pellenex.pelleNex.Activity.MainActivity;
import ro.pellenex.pelleNex.Database.DAO.POI_DAO;
import ro.pellenex.pelleNex.Database.DAO.POI_DescriptionDAO;
import ro.pellenex.pelleNex.Database.DAO.PatternDAO;
import ro.pellenex.pelleNex.Database.Types.POI;
import ro.pellenex.pelleNex.Tools.CustomMarker;
import ro.pellenex.pelleNex.Tools.TexturedPolygon;

/** J14: POIs synced from the server, listed, searched, shown on the map, and my distance to them. */
public class PoiTest extends ServerTest {
    /**
     * One day in milliseconds; the long literal keeps the product in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * main, list and data are set by openPoiScreen and shared by the helpers within one test.
     */
    private MainActivity main;
    private ListView list;
    private JSONObject data;

    @Before
    public void freshPoiDatabase() throws Exception {
        freshPoiDatabases();
    }

    /** The screen's background tasks end with their loading dialog: let them finish within the test. */
    @After
    public void waitForLoadingDialogs() {
        // Waits until no androidx AlertDialog is still showing.
        waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof androidx.appcompat.app.AlertDialog && d.isShowing()));
    }

    /** Signs in, opens the POI screen from the drawer and waits for the first sync to end. */
    private void openPoiScreen() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/fleet-data.json")) {
            // Reads the whole fixture as UTF-8; a missing resource gives a null stream and fails
            // here.
            data = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
        main = signIn("admin", "admin123");
        main.findViewById(R.id.menu_agriculture).performClick();
        // Assigns the list inside the lambda and waits for both rows and stored patterns, the end
        // of the first sync.
        waitFor(() -> (list = main.findViewById(R.id.poi_list)) != null && list.getAdapter() != null
                && list.getAdapter().getCount() > 0 && PatternDAO.getInstance().getAllPattern().size() > 0);
    }

    private JSONObject poi(int id) throws Exception {
        JSONArray pois = data.getJSONArray("pois");
        // The loop has no bound: it ends by returning the match, or by a JSONException when no POI
        // has the id.
        for (int i = 0; ; i++)
            if (pois.getJSONObject(i).getInt("id") == id)
                return pois.getJSONObject(i);
    }

    /** A text on the screen; the map panel's own when the map shows (the list rows reuse its ids). */
    private String text(int id) {
        View map = main.findViewById(R.id.mapcontainer);
        // The map container is used as root when visible, because list rows reuse its ids and a
        // window-wide lookup could find a row's view first.
        return ((TextView) (map.getVisibility() == View.VISIBLE ? map : main.getWindow().getDecorView()).findViewById(id)).getText().toString();
    }

    private void search(String text) {
        ((TextView) main.findViewById(R.id.poisearchtext)).setText(text);
        main.findViewById(R.id.poisearch).performClick();
    }

    private MapView showOnMap(String search) {
        search(search);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        waitFor(() -> main.findViewById(R.id.mapcontainer).getVisibility() == View.VISIBLE);
        return main.findViewById(R.id.map);
    }

    private <T> T overlay(MapView map, Class<T> type) {
        for (Overlay o : map.getOverlays())
            if (type.isInstance(o) && !(o instanceof PathOverlay && ((PathOverlay) o).getNumberOfPoints() == 0))
                return type.cast(o);
        return null;
    }

    private LocationManager gps(double lat, double lon) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A latitude of 0 sets no last known fix, so gps(0, 0) starts with GPS on and no position.
        if (lat != 0)
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(lat, lon));
        return lm;
    }

    private static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** A new fix, past the tracker's minimum time between updates. */
    private static void move(LocationManager lm, double lat, double lon) {
        // Advancing the main looper also runs its pending tasks before the new fix is fed in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(lm).simulateLocation(at(lat, lon));
    }

    private static float metres(double lat1, double lon1, double lat2, double lon2) {
        float[] d = new float[1];
        // The distance in metres is written to d[0].
        Location.distanceBetween(lat1, lon1, lat2, lon2, d);
        return d[0];
    }

    /** The shown distance in metres ("528m" or "1.52km"). */
    private double shownDistance() {
        String s = text(R.id.distancetext);
        // E.g. "1.52km" becomes 1520.0 and "528m" becomes 528.0.
        return s.endsWith("km") ? Double.parseDouble(s.replace("km", "")) * 1000 : Double.parseDouble(s.replace("m", ""));
    }

    @Test
    public void syncedPolygonOnTheMapWithMyDistanceThenBack() throws Exception {
        openPoiScreen();
        // The list holds the fixture's POIs plus the grid's count.
        assertEquals(data.getJSONArray("pois").length() + data.getJSONObject("poiGrid").getInt("count"), list.getAdapter().getCount());
        // The header shows the sync time, which must be within two minutes of now.
        long shown = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(text(R.id.header_title)).getTime();
        assertTrue(Math.abs(shown - System.currentTimeMillis()) < 2 * 60 * 1000);
        JSONArray patterns = data.getJSONArray("patterns");
        for (int i = 0; i < patterns.length(); i++) {
            // Each stored pattern image's top-left pixel must be the pattern's colour.
            byte[] png = PatternDAO.getInstance().getPattern(patterns.getJSONObject(i).getInt("id")).picture;
            assertEquals(Color.parseColor(patterns.getJSONObject(i).getString("color")),
                    BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0));
        }

        JSONObject quarry = poi(2);
        MapView map = showOnMap("quarry");
        assertEquals(quarry.getString("name"), text(R.id.poi_name));
        assertEquals("", text(R.id.poi_deswcription));
        TexturedPolygon shape = overlay(map, TexturedPolygon.class);
        assertEquals(Color.parseColor(quarry.getString("color")), shape.getFillColor());
        assertTrue(shape.getOutlinePaint().getShader() instanceof ComposeShader);
        JSONArray outline = quarry.getJSONArray("outline");
        List<GeoPoint> points = shape.getPoints();
        // The reference point is compared with every outline vertex; the smallest of these
        // distances is the expected shown distance, within 1 %.
        double nearest = Double.MAX_VALUE, lat = 46.45, lon = 23.78;
        for (int i = 0; i < outline.length(); i++) {
            assertEquals(outline.getJSONArray(i).getDouble(0), points.get(i).getLatitude(), 1e-9);
            assertEquals(outline.getJSONArray(i).getDouble(1), points.get(i).getLongitude(), 1e-9);
            nearest = Math.min(nearest, metres(lat, lon, outline.getJSONArray(i).getDouble(0), outline.getJSONArray(i).getDouble(1)));
        }
        // CustomMarker's text field is read by reflection; the label is the progress cut to an int
        // plus "%", e.g. 42.7 gives "42%".
        Field label = CustomMarker.class.getDeclaredField("text");
        label.setAccessible(true);
        assertEquals((int) quarry.getDouble("progress") + "%", label.get(overlay(map, CustomMarker.class)));

        gps(lat, lon);
        main.findViewById(R.id.poibutton).performClick();
        waitFor(() -> overlay(map, PathOverlay.class) != null);
        assertEquals(nearest, shownDistance(), nearest * 0.01);
        assertEquals(Color.RED, overlay(map, PathOverlay.class).getPaint().getColor());

        // Back closes the map panel, shows the list again and clears the overlays, without
        // finishing the activity.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.mapcontainer).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(map.getOverlays().isEmpty());
        assertFalse(main.isFinishing());
    }

    @Test
    public void reloadBringsBackOnlyPoisChangedSinceTheLastSync() throws Exception {
        openPoiScreen();
        int count = list.getAdapter().getCount();
        JSONArray pois = data.getJSONArray("pois");
        for (int i = 0; i < pois.length(); i++) {
            POI stale = POI_DAO.getInstance().getPOI(pois.getJSONObject(i).getInt("id"));
            // Every fixture POI is renamed locally, so any name not "stale" afterwards came from
            // the reload.
            stale.name = "stale";
            POI_DAO.getInstance().updatePOI(stale);
        }
        // A last sync two days back makes the reload ask for changes since then.
        long lastSync = System.currentTimeMillis() - 2 * DAY;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("poiLastUpdate", lastSync).commit();

        main.findViewById(R.id.reload_layout).performClick();
        // The stored sync time must move more than a day past the old one, showing the reload
        // finished.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getLong("poiLastUpdate", 0) > lastSync + DAY);
        for (int i = 0; i < pois.length(); i++) {
            JSONObject p = pois.getJSONObject(i);
            // POIs changed less than two days ago are refetched: e.g. 1.5 gets its name back, 3
            // stays "stale".
            boolean changed = p.getDouble("changedDaysAgo") < 2;
            assertEquals(changed ? p.getString("name") : "stale", POI_DAO.getInstance().getPOI(p.getInt("id")).name);
            // A refetched outline is stored as one description row per point.
            if (p.has("outline"))
                assertEquals(p.getJSONArray("outline").length(), POI_DescriptionDAO.getInstance().getPOI_DescriptionByPOI(p.getInt("id")).size());
        }
        assertEquals(count, list.getAdapter().getCount());
        long shown = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(text(R.id.header_title)).getTime();
        assertTrue(Math.abs(shown - System.currentTimeMillis()) < 2 * 60 * 1000);
    }

    @Test
    public void searchWithoutMatchShowsNoResultAndCancelRestoresTheList() throws Exception {
        openPoiScreen();
        int count = list.getAdapter().getCount();
        // An empty search keeps every row.
        search("");
        assertEquals(count, list.getAdapter().getCount());
        // The upper-case "WHEAT" still finds POI 3, so the search ignores case.
        search("WHEAT");
        assertEquals(poi(3).getString("name"), ((POI) list.getAdapter().getItem(0)).name);
        search("no such place");
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.nopoitext).getVisibility());
        main.findViewById(R.id.poicancel).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.nopoitext).getVisibility());
        assertEquals(count, list.getAdapter().getCount());
        assertEquals("", text(R.id.poisearchtext));
    }

    @Test
    public void circleDistanceIsToItsEdgeAndZeroInside() throws Exception {
        openPoiScreen();
        JSONObject depot = poi(1);
        double lat = depot.getDouble("lat"), lon = depot.getDouble("lon"), r = depot.getDouble("radius");
        MapView map = showOnMap("depot");
        // Area in hectares is πr²/10 000, e.g. a radius of 100 m gives 3.14 ha.
        assertEquals(Math.PI * r * r / 1e4, Double.parseDouble(text(R.id.poi_area).replace("ha", "")), 0.01);
        TexturedPolygon circle = overlay(map, TexturedPolygon.class);
        // Every point of the drawn circle lies at the radius from the centre, within 1 %.
        for (GeoPoint p : circle.getPoints())
            assertEquals(r, metres(lat, lon, p.getLatitude(), p.getLongitude()), r * 0.01);

        LocationManager lm = gps(0, 0);
        main.findViewById(R.id.poibutton).performClick();
        // A fix at the centre is inside the circle: the distance shows "0m" and no path is drawn.
        move(lm, lat, lon);
        waitFor(() -> overlay(map, Marker.class) != null && text(R.id.distancetext).equals("0m"));
        assertNull(overlay(map, PathOverlay.class));

        // A corner of the circle's bounding box lies outside the circle.
        double cornerLat = lat + 0.9 * r / 111320, cornerLon = lon + 0.9 * r / 111320 / Math.cos(Math.toRadians(lat));
        move(lm, cornerLat, cornerLon);
        waitFor(() -> overlay(map, PathOverlay.class) != null);
        // The shown distance is to the edge: centre distance minus the radius, within 3 m.
        assertEquals(metres(lat, lon, cornerLat, cornerLon) - r, shownDistance(), 3);
        assertTrue(text(R.id.distancetext).endsWith("m") && !text(R.id.distancetext).endsWith("km"));

        // 0.1 degree north is about 11 km, so the text switches to km, checked within 60 m.
        move(lm, lat + 0.1, lon);
        waitFor(() -> text(R.id.distancetext).endsWith("km"));
        assertEquals(metres(lat, lon, lat + 0.1, lon) - r, shownDistance(), 60);

        // A second click stops tracking, removes the marker and hides the distance.
        main.findViewById(R.id.poibutton).performClick();
        assertNull(overlay(map, Marker.class));
        assertEquals(View.GONE, main.findViewById(R.id.distancetext).getVisibility());
    }

    @Test
    public void myDistanceNeedsThePermissionAndALocationProvider() throws Exception {
        openPoiScreen();
        MapView map = showOnMap("depot");
        // Without the location permission the click only shows the permission message.
        main.findViewById(R.id.poibutton).performClick();
        assertEquals(app.getString(R.string.permission_settings_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the permission but both providers off, the gps dialog appears and no marker is
        // drawn.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        main.findViewById(R.id.poibutton).performClick();
        assertEquals(app.getString(R.string.gps), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(overlay(map, Marker.class));
    }
}
