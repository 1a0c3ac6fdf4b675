/*
 * Drives the Vehicles screen through its UI and checks each figure against the server's own
 * answers, fetched with HttpRequests.getData. The signed-in MainActivity is kept in main. pick
 * runs CarSearchActivity and hands its result back, tab opens a TabHost entry and waits for its
 * fragment's view, and chooseDay picks from a tab's day dialog. The server-side helpers window,
 * day, all and live rebuild the request dates and parameters, so the expected tracks, samples and
 * totals cover the same period the screen asked for. loaded waits until no androidx AlertDialog is
 * showing, which the tests take to mean a step's loading has ended.
 */
package ro.pellenex.pelleNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.achartengine.GraphicalView;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ro.pellenex.pelleNex.Activity.CarSearchActivity;
import ro.pellenex.pelleNex.Activity.Login;
import ro.pellenex.pelleNex.Activity.MainActivity;
import ro.pellenex.pelleNex.Database.DAO.CarDao;
import ro.pellenex.pelleNex.Database.DAO.PatternDAO;
import ro.pellenex.pelleNex.Tabs.carList;
import ro.pellenex.pelleNex.Tools.DateTool;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.types.Car;

/** J9–J13: the Vehicles screen (VehicleFragment): car search, map, chart, tracks and reports tabs. */
public class VehiclesTest extends ServerTest {
    /**
     * Tab indexes used both for the TabHost widget's children and for TAGS, so their order must
     * match the widget's tab order.
     */
    private static final int MAP = 0, CHART = 1, TRACKS = 2, REPORTS = 3;
    /**
     * Each tag goes to findFragmentByTag, so it must equal the tag the Vehicles screen gives that
     * tab's fragment.
     */
    private static final String[] TAGS = {"MAP", "CHART", "TRACK", "REPORT"};
    /**
     * Set by openVehicles, signIn or the restart path; the helpers that click and read the
     * Vehicles screen all go through it.
     */
    private MainActivity main;

    /** FileProvider keeps the roots of the first app it served; each test's app has its own cache directory. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // getDeclaredField reaches FileProvider's private static cache; if the library renamed
        // that field, this setup would throw and every test in the class would fail before
        // starting.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    // ---- the server's answers, asked for as the app asks ----

    private JSONObject get(String path, Object... kv) throws Exception {
        // kv alternates names and values and must have an even length. String.valueOf turns
        // numbers, booleans and a StringJoiner into request text.
        List<NameValuePair> p = new ArrayList<>();
        for (int i = 0; i < kv.length; i += 2)
            p.add(new BasicNameValuePair((String) kv[i], String.valueOf(kv[i + 1])));
        // JSONTokener decides the answer's type. An array answer is reduced to its first object,
        // and an object is returned as it is.
        Object o = new JSONTokener(HttpRequests.getData(app, app.link + path + "?", p)).nextValue();
        return o instanceof JSONArray ? ((JSONArray) o).getJSONObject(0) : (JSONObject) o;
    }

    /**
     * The window of day-dialog item n (1 today, 2 yesterday...): UTC request dates, local track-data
     * dates, and the UTC dates of a report.
     */
    private static String[] window(int item) {
        // Item 1 is today, since minusDays(item - 1) goes back 0 days; item 3 is the day before
        // yesterday. The window runs from local midnight to 23:59:59 the same day.
        ZonedDateTime from = LocalDate.now().minusDays(item - 1).atStartOfDay(ZoneId.systemDefault());
        ZonedDateTime to = from.plusDays(1).minusSeconds(1);
        // In a UTC+2 zone, yesterday's local 00:00:00 prints here as 22:00:00 on the day before,
        // in both the request (w[0]) and report (w[4]) forms.
        DateTimeFormatter utc = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss").withZone(ZoneOffset.UTC);
        // Month, day, hour, minute and second print without zero padding; this form is what the
        // track-data noEarlierThan and noLaterThan parameters get.
        DateTimeFormatter local = DateTimeFormatter.ofPattern("yyyy-M-d-H-m-s");
        DateTimeFormatter report = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
        // Indexes 0 and 1 serve the analysis requests, 2 and 3 the track data, and 4 and 5 the
        // report request, as day and the reports test read them.
        return new String[]{utc.format(from), utc.format(to), local.format(from), local.format(to), report.format(from), report.format(to)};
    }

    /** A day's tracks, refuels and track data (points and the samples of the mask). */
    private JSONObject[] day(int vehicle, int item, long mask) throws Exception {
        String[] w = window(item);
        // The grid answer lists the day's tracks, and refuels come from a separate call over the
        // same UTC bounds.
        JSONObject grid = get("/Analysis/GetGridData", "vehicleId", vehicle, "fromDate", w[0], "toDate", w[1], "resolveLocations", true);
        JSONObject refuels = get("/Analysis/GetRefuelData", "vehicleId", vehicle, "from", w[0], "to", w[1]);
        // The MergedTrackIds of all tracks are joined with +, so a single GetTrackData call
        // returns every track, limited to the local window and to the samples the mask selects.
        StringJoiner ids = new StringJoiner("+");
        for (int i = 0; i < grid.getJSONArray("Items").length(); i++)
            ids.add(grid.getJSONArray("Items").getJSONObject(i).getString("MergedTrackIds"));
        JSONObject track = get("/Analysis/GetTrackData", "trackId", ids, "requestedMeasurementType", mask,
                "noEarlierThan", w[2], "noLaterThan", w[3]);
        // Callers and assertTotals rely on this order: grid, refuels, track data.
        return new JSONObject[]{grid, refuels, track};
    }

    /** All of a track data's samples ("d") or points ("m"), in order. */
    private static List<JSONObject> all(JSONObject track, String key) throws Exception {
        // Flattens the per-track arrays under t, track by track, keeping each array's order, so
        // index i matches the i-th point the screen draws.
        List<JSONObject> out = new ArrayList<>();
        for (int t = 0; t < track.getJSONArray("t").length(); t++)
            for (int i = 0; i < track.getJSONArray("t").getJSONObject(t).getJSONArray(key).length(); i++)
                out.add(track.getJSONArray("t").getJSONObject(t).getJSONArray(key).getJSONObject(i));
        return out;
    }

    /** Live position, then the short panel's place, date, speed and fuel, from the server. */
    private String[] live(int vehicle) throws Exception {
        // mId in the live answer names the measurement fetched next; that call resolves the
        // location into the place name returned in l.
        JSONObject o = get("/Live/GetLiveData", "vehicleId", vehicle, "forThisManyMinutes", 15, "noFutureMeasurements", true);
        JSONObject m = get("/Home/GetMeasurement", "id", o.get("mId"), "requestedMeasurementType", 9218,
                "resolveLocation", true, "vehicleId", vehicle);
        // Coordinates become text by plain concatenation, the same form built from the marker, so
        // whole arrays can be compared. The int cast cuts fuel to whole litres, so 37.9 l shows as
        // 37 l.
        return new String[]{"" + o.getDouble("cLat"), "" + o.getDouble("cLon"), m.getString("l"), m.getString("d"),
                o.getDouble("cs") + " km/h", (int) m.getDouble("tl") + " l"};
    }

    // ---- the screens, used as a user does ----

    private void openVehicles(String user, String password) {
        main = signIn(user, password);
        main.findViewById(R.id.menu_vehicles).performClick();
        // The header view is found only once VehicleFragment's view is in place, so this waits for
        // the screen to be laid out.
        waitFor(() -> main.findViewById(R.id.vehicle_text) != null);
    }

    /** The next start of the named activity (class) or action, past others the app started before. */
    private static Intent started(Activity from, String what) {
        // Takes started intents one by one until one matches, dropping any others in between. An
        // intent with a component is matched by class name, and one without by its action.
        for (Intent i = nextStarted(from); ; i = nextStarted(from))
            if (what.equals(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction()))
                return i;
    }

    /** Taps the header and searches; returns the search screen with its list loaded. */
    private CarSearchActivity search(String filter, boolean found) {
        main.findViewById(R.id.vehicle_text).performClick();
        // The search screen is built from the intent the header tap started, so it gets the same
        // extras the app sent.
        CarSearchActivity cs = Robolectric.buildActivity(CarSearchActivity.class, started(main, CarSearchActivity.class.getName())).setup().get();
        ((TextView) cs.findViewById(R.id.searchtext)).setText(filter);
        cs.findViewById(R.id.search).performClick();
        ListView list = cs.findViewById(R.id.carlist);
        // found picks the end condition: a list with at least one row, or the nodata view shown
        // for a search with no matches.
        waitFor(() -> found ? list.getAdapter().getCount() > 0 : cs.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
        return cs;
    }

    /** Hands the search screen's result back to the Vehicles screen, as the system does. */
    private void back(CarSearchActivity cs) {
        // The search screen must have finished itself. The intent stands for the request the
        // header made, so Robolectric can find its request code and deliver the result to main.
        assertTrue(cs.isFinishing());
        shadowOf(main).receiveResult(new Intent(main, CarSearchActivity.class), shadowOf(cs).getResultCode(), shadowOf(cs).getResultIntent());
    }

    private void pick(String filter, String plate) {
        CarSearchActivity cs = search(filter, true);
        ListView list = cs.findViewById(R.id.carlist);
        // Rows are built through the adapter only to read their plate; the row whose number equals
        // plate is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text(list.getAdapter().getView(i, null, list), R.id.number).equals(plate))
                shadowOf(list).performItemClick(i);
        back(cs);
        // Waits for the requests the new selection starts, so callers read the tabs only after
        // they have loaded.
        loaded();
    }

    private Fragment fragment(int tab) {
        // Returns null until the tab has been opened once, which tab waits out.
        return main.getSupportFragmentManager().findFragmentByTag(TAGS[tab]);
    }

    private View tab(int tab) {
        ((TabHost) main.findViewById(R.id.tab_host)).getTabWidget().getChildTabViewAt(tab).performClick();
        waitFor(() -> fragment(tab) != null && fragment(tab).getView() != null);
        loaded();
        return fragment(tab).getView();
    }

    private static AlertDialog dialog() {
        // The cast expects the latest dialog to be an androidx AlertDialog, as the day, period and
        // report-type lists are.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an item of the tab's day dialog and waits for its loading to end. */
    private static void chooseDay(View tab, int item) {
        // Item numbers follow window's numbering, so item 3 is read against window(3) and day(...,
        // 3, ...).
        tab.findViewById(R.id.datelayout).performClick();
        shadowOf(dialog().getListView()).performItemClick(item);
        loaded();
    }

    /** Waits for the loading to end: each step shows its loading dialog until its answer is handled. */
    private static void loaded() {
        // settle comes first, so work queued by the last click has run and any loading dialog it
        // opens is counted by the check.
        settle();
        // Only androidx AlertDialogs count. A DatePickerDialog extends the platform AlertDialog,
        // so it never holds this wait.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof AlertDialog && d.isShowing()));
    }

    private static String text(View root, int id) {
        // The id must name a TextView or a subclass; the text is returned as a plain String.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static GoogleMap map(Fragment f) {
        // getMapAsync answers through a callback, so the map is caught in a one-element array the
        // lambda can write to, and the test waits until the callback has run.
        GoogleMap[] m = new GoogleMap[1];
        waitFor(() -> f.getChildFragmentManager().findFragmentById(R.id.mapView) != null);
        ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(x -> m[0] = x);
        waitFor(() -> m[0] != null);
        return m[0];
    }

    /** The chart the tab's chart view draws. */
    private static Object chart(View tab) throws Exception {
        // GraphicalView keeps its chart in a private field, which is read from the first child of
        // the tab's chart container.
        Field f = GraphicalView.class.getDeclaredField("chart");
        f.setAccessible(true);
        return f.get(((ViewGroup) tab.findViewById(R.id.chart)).getChildAt(0));
    }

    private static List<XYSeries> series(View tab) throws Exception {
        // Reads the chart's dataset by reflection and copies its series in dataset order, which
        // the tests index by position.
        Field d = TimeChart.class.getDeclaredField("dataset");
        d.setAccessible(true);
        XYMultipleSeriesDataset dataset = (XYMultipleSeriesDataset) d.get(chart(tab));
        List<XYSeries> out = new ArrayList<>();
        for (int i = 0; i < dataset.getSeriesCount(); i++)
            out.add(dataset.getSeriesAt(i));
        return out;
    }

    private static String one(double x) {
        // One decimal in the default locale's format, rounded half-even; 12.25 becomes 12.2, to
        // match the tab's text exactly.
        return new DecimalFormat("0.0").format(x);
    }

    /** Count, distance, driving time and refuels of the server's tracks, as the tab sums them up. */
    private static void assertTotals(View tab, JSONObject[] day) throws Exception {
        // Length and Duration are summed over the grid items and Q over the refuels; the trip
        // count is simply the number of items.
        JSONArray items = day[0].getJSONArray("Items"), refuels = day[1].getJSONArray("Refuels");
        double km = 0, hours = 0, litres = 0;
        for (int i = 0; i < items.length(); i++) {
            km += items.getJSONObject(i).getDouble("Length");
            hours += items.getJSONObject(i).getDouble("Duration");
        }
        for (int i = 0; i < refuels.length(); i++)
            litres += refuels.getJSONObject(i).getDouble("Q");
        assertEquals("" + items.length(), text(tab, R.id.sumtext));
        assertEquals(one(km) + " km", text(tab, R.id.distancetext));
        // whole hours, then the minutes of the rest, each cut down as the tab shows them
        int h = (int) hours, minutes = (int) ((hours - h) * 60);
        // For 2.75 hours, h is 2 and minutes is 45, so the text must start with 2:45: and the
        // seconds after it are not checked.
        assertTrue(text(tab, R.id.ignitiontext), text(tab, R.id.ignitiontext).startsWith(h + ":" + String.format("%02d", minutes) + ":"));
        // Refuels show total litres and then the count in brackets, so a single 40-litre refuel
        // reads 40.0(1).
        assertEquals(one(litres) + "(" + refuels.length() + ")", text(tab, R.id.refueltext));
    }

    private static String dayLabel(int item) {
        // The day dialog's label for item n, with weekday name in the default locale; item 1 is
        // today, as in window.
        return new SimpleDateFormat("EEE, dd.MM.yyyy").format(Date.from(LocalDate.now().minusDays(item - 1)
                .atStartOfDay(ZoneId.systemDefault()).toInstant()));
    }

    // ---- J9 ----

    @Test
    public void searchListsTheServersMatchesAndATapSelectsTheCar() throws Exception {
        openVehicles("admin", "admin123");
        // Before any pick, the header shows the selectcar prompt.
        assertEquals(app.getString(R.string.selectcar), text(main, R.id.vehicle_text));

        CarSearchActivity cs = search("car", true);
        // The server's answer to the same filter is the reference: two cars, listed in the same
        // order by plate (L).
        JSONArray cars = get("/Mobile/GetVehiclesByFilter", "filter", "car").getJSONArray("data");
        ListView list = cs.findViewById(R.id.carlist);
        assertEquals(2, cars.length());
        assertEquals(cars.length(), list.getAdapter().getCount());
        for (int i = 0; i < cars.length(); i++)
            assertEquals(cars.getJSONObject(i).getString("L"), text(list.getAdapter().getView(i, null, list), R.id.number));

        // Position 1 is the second match. The header, selected id 102, the id#plate preference and
        // the hidden search layout all come from this one tap.
        shadowOf(list).performItemClick(1);
        back(cs);
        assertEquals("CJ-02-DEF", text(main, R.id.vehicle_text));
        assertEquals(102, app.getSelectedCarId());
        assertEquals("102#CJ-02-DEF", PreferenceManager.getDefaultSharedPreferences(app).getString("last_selected_car", ""));
        assertEquals(View.GONE, main.findViewById(R.id.search_layout).getVisibility());
    }

    @Test
    public void multipleSelectModeLeavesOutStoredCarsAndStoresATickedOne() {
        // Car 102 is stored locally first, so the multiple-select list must leave it out of the
        // server's two matches and show only CJ-01-ABC.
        main = signIn("admin", "admin123");
        Car stored = new Car();
        stored.setServerId(102);
        CarDao.initializeInstance(app).addCar(stored);
        // The activity is built without an intent and its content replaced by a multiple-select
        // carList. commitNow makes the fragment's view available at once.
        CarSearchActivity cs = Robolectric.buildActivity(CarSearchActivity.class).setup().get();
        carList multiple = carList.newInstance(carList.MULTIPLE_CAR_SELECT_MODE);
        cs.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, multiple).commitNow();
        // searchtext is a field of the fragment, set directly rather than found by id.
        multiple.searchtext.setText("car");
        multiple.getView().findViewById(R.id.search).performClick();
        ListView list = multiple.getView().findViewById(R.id.carlist);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("CJ-01-ABC", ((Car) list.getAdapter().getItem(0)).getNumber());
        // Ticking the checkbox drops the row from the list and stores the car, which is then found
        // under server id 101.
        list.getAdapter().getView(0, null, list).findViewById(R.id.car_checkBox).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("CJ-01-ABC", CarDao.initializeInstance(app).getCar(101).getNumber());
    }

    // ---- J10 ----

    @Test
    public void mapTabShowsTheLivePositionAndStartsNavigateOpenAndShareWithIt() throws Exception {
        openVehicles("admin", "admin123");
        // Live data may change while the screen loads, so the shown values must equal the server's
        // answer read either before or after.
        String[] before = live(102);
        pick("car", "CJ-02-DEF");
        GoogleMap map = map(fragment(MAP));
        View v = fragment(MAP).getView();
        // Waits until both the car marker and the place text are present before reading the panel.
        waitFor(() -> map.getMarkers().size() == 1 && text(v, R.id.positiontext).length() > 0);
        LatLng car = map.getMarkers().get(0).getPosition();
        String[] shown = {"" + car.latitude, "" + car.longitude, text(v, R.id.positiontext), text(v, R.id.datetext),
                text(v, R.id.speedtext), text(v, R.id.fueltext)};
        String[] after = live(102);
        assertTrue(Arrays.toString(shown), Arrays.equals(shown, before) || Arrays.equals(shown, after));

        v.findViewById(R.id.fab_navigate).performClick();
        Intent navigate = started(main, Intent.ACTION_VIEW);
        // Navigation targets the Google Maps package with the shown coordinates in driving mode
        // (mode=d).
        assertEquals("google.navigation:q=" + shown[0] + "," + shown[1] + "&mode=d", navigate.getDataString());
        assertEquals("com.google.android.apps.maps", navigate.getPackage());
        v.findViewById(R.id.fab_map).performClick();
        // The open-map intent is found by its component class, and its geo URI labels the point
        // with the plate.
        assertEquals("geo:" + shown[0] + "," + shown[1] + "?q=" + shown[0] + "," + shown[1] + "(CJ-02-DEF)", started(main, "com.google.android.maps.MapsActivity").getDataString());
        v.findViewById(R.id.fab_share).performClick();
        // Share goes through a chooser; the wrapped ACTION_SEND intent in EXTRA_INTENT carries the
        // plate and coordinates.
        Intent share = started(main, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("CJ-02-DEF, " + shown[0] + ", " + shown[1], share.getStringExtra(Intent.EXTRA_TEXT));

        // the own position, shown before the first fix and hidden again
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted and GPS enabled, the my-position button works without any
        // prompt.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        v.findViewById(R.id.fab_my_position).performClick();
        v.findViewById(R.id.fab_my_position).performClick();
        // One marker left means the own-position marker was removed again and the car marker
        // stayed.
        assertEquals(1, map.getMarkers().size());

        // The type button toggles between hybrid and normal, one step per tap.
        v.findViewById(R.id.map_type_button).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        v.findViewById(R.id.map_type_button).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void mapTabDrawsAPastDaysRouteSummaryStopTimesAndPois() throws Exception {
        // POI storage starts empty, so anything drawn later can only come from the sync the
        // agriculture screen runs.
        freshPoiDatabases();
        main = signIn("admin", "admin123");
        main.findViewById(R.id.menu_agriculture).performClick(); // the POI screen syncs the POIs first
        // Waits both for the list on screen and for PatternDAO to hold patterns.
        waitFor(() -> main.findViewById(R.id.poi_list) != null && ((ListView) main.findViewById(R.id.poi_list)).getAdapter() != null
                && ((ListView) main.findViewById(R.id.poi_list)).getAdapter().getCount() > 0 && PatternDAO.getInstance().getAllPattern().size() > 0);
        loaded();
        main.findViewById(R.id.menu_vehicles).performClick();
        pick("car", "CJ-02-DEF");
        GoogleMap map = map(fragment(MAP));
        View v = fragment(MAP).getView();
        waitFor(() -> map.getMarkers().size() == 1 && text(v, R.id.positiontext).length() > 0);
        // refresh_layout shows only while the map is live; choosing a past day hides it.
        assertEquals(View.VISIBLE, main.findViewById(R.id.refresh_layout).getVisibility());

        chooseDay(v, 3);
        assertEquals(View.GONE, main.findViewById(R.id.refresh_layout).getVisibility());
        // Only the track points (m) of this reference are used for the route, with the grid and
        // refuels feeding the totals.
        JSONObject[] day = day(102, 3, 2048);
        List<LatLng> points = new ArrayList<>();
        for (JSONObject p : all(day[2], "m"))
            points.add(new LatLng(p.getDouble("a"), p.getDouble("o")));
        LatLng last = points.get(points.size() - 1);
        List<Polyline> lines = map.getPolylines();
        assertEquals(1, lines.size());
        // Only the first points.size() points and the final point are compared, so the line may be
        // longer than the server's list as long as it ends at the last point.
        assertEquals(points, lines.get(0).getPoints().subList(0, points.size()));
        assertEquals(last, lines.get(0).getPoints().get(lines.get(0).getPoints().size() - 1));
        // On a past day the car marker sits at the route's end.
        assertEquals(last, map.getMarkers().get(0).getPosition());
        assertTotals(v, day);
        JSONArray items = day[0].getJSONArray("Items");
        // Fuel used is the first track's start level plus the first refuel's Q minus the last
        // track's end level; 50 + 40 − 60 gives 30.0 l.
        double used = items.getJSONObject(0).getDouble("StartFuelLevel") + day[1].getJSONArray("Refuels").getJSONObject(0).getDouble("Q")
                - items.getJSONObject(items.length() - 1).getDouble("EndFuelLevel");
        assertEquals(one(used) + " l", text(v, R.id.fuelexttext));

        // a stop time at the end of each track that has one
        Set<LatLng> stops = new HashSet<>();
        for (int t = 0; t < items.length(); t++) {
            JSONArray m = day[2].getJSONArray("t").getJSONObject(t).getJSONArray("m");
            // A track with StopDuration above zero adds its last point to the set. Two stops at
            // the same place count once.
            if (items.getJSONObject(t).getDouble("StopDuration") > 0)
                stops.add(new LatLng(m.getJSONObject(m.length() - 1).getDouble("a"), m.getJSONObject(m.length() - 1).getDouble("o")));
        }
        v.findViewById(R.id.fab_stop).performClick();
        // The first marker is the car, and the rest are stops.
        waitFor(() -> map.getMarkers().size() == 1 + stops.size());
        Set<LatLng> shown = new HashSet<>();
        // The markers after the first are compared as a set, so their order does not matter.
        map.getMarkers().subList(1, map.getMarkers().size()).forEach(m -> shown.add(m.getPosition()));
        assertEquals(stops, shown);

        // POI areas in view, from the data file; the quarry lies outside
        JSONObject data;
        // The POI reference is fleet-data.json on the test classpath. Entries 0 and 3 are circles,
        // 2 is the field outline and 1 is the quarry.
        try (InputStream in = getClass().getResourceAsStream("/fleet-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
        JSONArray pois = data.getJSONArray("pois");
        v.findViewById(R.id.fab_poi_2).performClick();
        waitFor(() -> map.getCircles().size() == 2);
        for (int i : new int[]{0, 3}) {
            JSONObject poi = pois.getJSONObject(i);
            // The two circles' order is not fixed, so each POI is matched to a circle by its
            // radius.
            Circle c = map.getCircles().get(map.getCircles().get(0).getRadius() == poi.getDouble("radius") ? 0 : 1);
            assertEquals(new LatLng(poi.getDouble("lat"), poi.getDouble("lon")), c.getCenter());
            assertEquals(Color.parseColor(poi.getString("color")), c.getFillColor());
        }
        List<LatLng> field = new ArrayList<>();
        JSONArray outline = pois.getJSONObject(2).getJSONArray("outline");
        for (int i = 0; i < outline.length(); i++)
            field.add(new LatLng(outline.getJSONArray(i).getDouble(0), outline.getJSONArray(i).getDouble(1)));
        assertTrue(map.getPolygons().stream().anyMatch(p -> p.getPoints().equals(field)));
        // No drawn polygon starts below latitude 46.5, so the quarry is not among the POIs of this
        // first view.
        assertTrue(map.getPolygons().stream().noneMatch(p -> p.getPoints().get(0).latitude < 46.5));
        // The 250 m radius picks the depot out of the two circles.
        Circle depot = map.getCircles().get(map.getCircles().get(0).getRadius() == 250 ? 0 : 1);
        // The click listener is called directly; its toast has a custom view whose name field
        // shows the POI name.
        map.getOnCircleClickListener().onCircleClick(depot);
        assertEquals("Depot yard", text(ShadowToast.getLatestToast().getView(), R.id.name));
        // moving the map shows the POIs of the new view: the quarry
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(46.4603, 23.7808), 13)));
        JSONArray quarry = pois.getJSONObject(1).getJSONArray("outline");
        LatLng corner = new LatLng(quarry.getJSONArray(0).getDouble(0), quarry.getJSONArray(0).getDouble(1));
        // The quarry is recognised by the first corner of its outline in the data file.
        waitFor(() -> map.getPolygons().size() == 1 && map.getPolygons().get(0).getPoints().get(0).equals(corner));
        // A second tap on the same button clears every circle and polygon.
        v.findViewById(R.id.fab_poi_2).performClick();
        assertTrue(map.getCircles().isEmpty() && map.getPolygons().isEmpty());
    }

    // ---- J11 ----

    @Test
    public void chartTabDrawsTheDaysSamplesTheChosenSeriesAndTheSampleUnderTheLine() throws Exception {
        openVehicles("admin", "admin123");
        pick("car", "CJ-02-DEF");
        View c = tab(CHART);
        chooseDay(c, 3);
        // The reference uses the mask the preference check later writes as 3 + 8192. Series s, i
        // and tl are compared in that order.
        JSONObject[] day = day(102, 3, 8195);
        List<JSONObject> samples = all(day[2], "d");
        List<XYSeries> series = series(c);
        assertEquals(3, series.size());
        String[] codes = {"s", "i", "tl"};
        for (int s = 0; s < 3; s++) {
            // Each series has one point per sample. Its x is the sample time as
            // DateTool.getGMTTime gives it, and its y is the value, both compared exactly.
            assertEquals(samples.size(), series.get(s).getItemCount());
            for (int i = 0; i < samples.size(); i++) {
                assertEquals(DateTool.getGMTTime(samples.get(i).getString("d")), series.get(s).getX(i), 0);
                assertEquals(samples.get(i).getDouble(codes[s]), series.get(s).getY(i), 0);
            }
        }
        assertTotals(c, day);

        // the series dialog: battery voltage added to the mask, its samples drawn
        c.findViewById(R.id.graphtypes).performClick();
        AlertDialog choose = dialog();
        ListView types = choose.findViewById(R.id.list);
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            View row = types.getAdapter().getView(i, null, types);
            // The battery voltage row is found by its title and chosen by clicking its layout.
            if (text(row, R.id.datasource_title).equals("Battery voltage"))
                row.findViewById(R.id.layout).performClick();
        }
        choose.getButton(Dialog.BUTTON_POSITIVE).performClick();
        loaded();
        // The stored mask is the previous one with 32 added, and the new request uses that same
        // sum.
        assertEquals(3 + 8192 + 32, new Preferences(app).getRequestMeasurementTypes());
        List<JSONObject> withVoltage = all(day(102, 3, 3 + 8192 + 32)[2], "d");
        // The new series is found by its title, since its position among the four is not checked.
        XYSeries voltage = series(c).stream().filter(x -> x.getTitle().equals("Battery voltage")).findFirst().get();
        assertEquals(4, series(c).size());
        for (int i = 0; i < withVoltage.size(); i++)
            assertEquals(withVoltage.get(i).getDouble("bV"), voltage.getY(i), 0);

        // reading at the line: the grid holds the sample whose time it shows, also after a pan
        c.findViewById(R.id.searchbutton).performClick();
        GraphicalView chart = (GraphicalView) ((ViewGroup) c.findViewById(R.id.chart)).getChildAt(0);
        // The chart is drawn once into a bitmap of at least 320 by 200 pixels, so it has drawn a
        // frame even if it was never laid out.
        chart.draw(new Canvas(Bitmap.createBitmap(Math.max(chart.getWidth(), 320), Math.max(chart.getHeight(), 200), Bitmap.Config.ARGB_8888)));
        String first = null;
        // Two passes: first as placed, then after a 50-pixel drag to the left. The shown time must
        // differ between them.
        for (int pan = 0; pan < 2; pan++) {
            if (pan == 1) {
                long t = SystemClock.uptimeMillis();
                chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 50, 0));
                chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 50, 0));
            }
            waitFor(() -> ((GridView) c.findViewById(R.id.gridview)).getAdapter().getCount() == 4);
            GridView grid = c.findViewById(R.id.gridview);
            String time = text(c, R.id.selected_time);
            // The sample is found by formatting each time as HH:mm:ss in the default zone and
            // matching the shown time.
            JSONObject sample = withVoltage.stream().filter(s -> new SimpleDateFormat("HH:mm:ss")
                    .format(new Date(DateTool.getGMTTime(s.optString("d")))).equals(time)).findFirst().get();
            // Grid cells in order: ignition as a double with a trailing space, speed, battery
            // voltage and fuel.
            String[] expected = {sample.getInt("i") + ".0 ", sample.getDouble("s") + " km/h", sample.getDouble("bV") + " V", sample.getDouble("tl") + " l"};
            ListAdapter cells = grid.getAdapter();
            for (int i = 0; i < 4; i++)
                assertEquals(expected[i], text(cells.getView(i, null, grid), R.id.datasource_title));
            // first starts null, so the first pass meets this check trivially; the second pass
            // needs a time different from the first.
            assertTrue(time, !time.equals(first));
            first = time;
        }

        // another car's day: the speed axis fits its own top speed
        pick("truck", "CJ-10-TRK");
        double top = 0;
        for (JSONObject s : all(day(201, 3, 8227)[2], "d"))
            top = Math.max(top, s.getDouble("s"));
        assertEquals(top + 20, ((TimeChart) chart(c)).getRenderer().getYAxisMax(0), 0);
    }

    @Test
    public void chartLiveModeShowsTheLatestSampleInTheGrid() throws Exception {
        openVehicles("admin", "admin123");
        // As on the map tab, the grid must match the server's latest sample read either before or
        // after the screen loads.
        String[] before = latest(201);
        pick("truck", "CJ-10-TRK");
        View c = tab(CHART);
        GridView grid = c.findViewById(R.id.gridview);
        // Three cells, one per series in the default mask.
        waitFor(() -> grid.getAdapter().getCount() == 3);
        String[] shown = new String[3];
        for (int i = 0; i < 3; i++)
            shown[i] = text(grid.getAdapter().getView(i, null, grid), R.id.datasource_title);
        assertTrue(Arrays.toString(shown), Arrays.equals(shown, before) || Arrays.equals(shown, latest(201)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.refresh_layout).getVisibility());
    }

    /** The last sample of the live chart's window (the last 30 minutes), as the grid shows it. */
    private String[] latest(int vehicle) throws Exception {
        // The window starts 30 minutes ago. Both end bounds lie well past now, so no recent sample
        // is cut off.
        DateTimeFormatter utc = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss").withZone(ZoneOffset.UTC);
        ZonedDateTime from = ZonedDateTime.now().minusMinutes(30);
        JSONObject grid = get("/Analysis/GetGridData", "vehicleId", vehicle, "fromDate", utc.format(from),
                "toDate", utc.format(LocalDate.now().plusDays(2).atStartOfDay(ZoneId.systemDefault()).minusSeconds(1)), "resolveLocations", true);
        StringJoiner ids = new StringJoiner("+");
        for (int i = 0; i < grid.getJSONArray("Items").length(); i++)
            ids.add(grid.getJSONArray("Items").getJSONObject(i).getString("MergedTrackIds"));
        List<JSONObject> samples = all(get("/Analysis/GetTrackData", "trackId", ids, "requestedMeasurementType", 8195,
                "noEarlierThan", DateTimeFormatter.ofPattern("yyyy-M-d-H-m-s").format(from), "noLaterThan", "2100-1-1-0-0-0"), "d");
        // Takes the last sample in order; an empty window would throw here.
        JSONObject s = samples.get(samples.size() - 1);
        return new String[]{s.getInt("i") + ".0 ", s.getDouble("s") + " km/h", s.getDouble("tl") + " l"};
    }

    // ---- J12 ----

    @Test
    public void tracksTabListsTheDaysTripsAndASwipeChangesTheDay() throws Exception {
        openVehicles("admin", "admin123");
        pick("car", "CJ-02-DEF");
        View t = tab(TRACKS);
        chooseDay(t, 3);
        // Each step is {swipe, day}. There is no swipe on day 3, a left-to-right swipe from x 50
        // moves to day 4, and a right-to-left swipe from x 400 returns to day 3.
        for (int[] step : new int[][]{{0, 3}, {1, 4}, {-1, 3}}) {
            if (step[0] != 0) {
                View content = t.findViewById(R.id.contentlist);
                long at = SystemClock.uptimeMillis();
                View.OnTouchListener swipe = shadowOf(content).getOnTouchListener();
                int from = step[0] > 0 ? 50 : 400;
                swipe.onTouch(content, MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, from, 100, 0));
                swipe.onTouch(content, MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_MOVE, 225, 100, 0));
                // The lift point mirrors the start at 450 - from, so each swipe covers 350 pixels
                // horizontally.
                swipe.onTouch(content, MotionEvent.obtain(at, at + 100, MotionEvent.ACTION_UP, 450 - from, 100, 0));
                loaded();
                assertEquals(dayLabel(step[1]), text(t, R.id.date));
            }
            // The chosen day is read back from Preferences as its item number.
            assertEquals(step[1], new Preferences(app).getDayNumber());
            // Mask 0 is passed because only the grid and refuel answers are checked here.
            JSONObject[] day = day(102, step[1], 0);
            JSONArray items = day[0].getJSONArray("Items");
            ListView list = t.findViewById(R.id.list);
            assertEquals(items.length() + 1, list.getAdapter().getCount()); // and the footer
            for (int i = 0; i < items.length(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                assertEquals(items.getJSONObject(i).getString("EndPositionName"), text(row, R.id.place));
                // Characters 11 to 15 of ArrivalDate are its HH:mm part.
                assertEquals(items.getJSONObject(i).getString("ArrivalDate").substring(11, 16), text(row, R.id.date));
            }
            assertTotals(t, day);
        }
    }

    // ---- J13 ----

    @Test
    public void reportsTabSavesTheServersPdfAndOffersItToAViewer() throws Exception {
        openVehicles("admin", "admin123");
        pick("car", "CJ-02-DEF");
        View r = tab(REPORTS);
        // The fuel report is offered only once hasDieselmeter is set, so the test waits for that
        // flag before opening the list.
        waitFor(() -> app.hasDieselmeter);
        r.findViewById(R.id.period_container).performClick();
        shadowOf(dialog().getListView()).performItemClick(2); // yesterday
        r.findViewById(R.id.report_type_container).performClick();
        shadowOf(dialog().getListView()).performItemClick(1); // fuel report
        r.findViewById(R.id.downloadbutton).performClick();

        // The download ends in a VIEW intent for the FileProvider URI under pdfs/, with read
        // permission granted to the viewer.
        Intent view = started(main, Intent.ACTION_VIEW);
        // The file name joins the report type, the plate and the period's two dates, both
        // yesterday here.
        String y = LocalDate.now().minusDays(1).toString(), name = "Fuel_report_CJ-02-DEF_" + y + "_" + y + ".pdf";
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content://ro.pellenex.pelleNex.fileprovider/pdfs/" + name, view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] saved = Files.readAllBytes(new File(app.getCacheDir(), "pdfs/" + name).toPath());
        // ISO-8859-1 maps each byte to one char, so text operators can be searched in the raw
        // bytes. Parentheses inside a PDF string appear escaped with backslashes.
        String text = new String(saved, "ISO-8859-1");
        assertTrue(text.startsWith("%PDF-") && text.contains("(Fuel report - CJ-02-DEF \\(Car 2\\)) Tj")
                && text.contains("(Period: " + y + " 00:00:00 - " + y + " 23:59:59) Tj"));

        // The same report is fetched directly, with Type 5 and window(2)'s UTC bounds, and must
        // match the saved file byte for byte.
        String[] w = window(2);
        List<NameValuePair> p = new ArrayList<>();
        for (String[] kv : new String[][]{{"Type", "5"}, {"vehicleId", "102"}, {"from", w[4]}, {"to", w[5]}, {"showPrivate", "false"}})
            p.add(new BasicNameValuePair(kv[0], kv[1]));
        File again = HttpRequests.downloadFile(app, app.link + "/Report/GetReportPDF/?", p, "again.pdf");
        assertTrue(Arrays.equals(Files.readAllBytes(again.toPath()), saved));
    }

    @Test
    public void customDatesSetTheReportsPeriod() throws Exception {
        openVehicles("admin", "admin123");
        pick("car", "CJ-01-ABC");
        View r = tab(REPORTS);
        r.findViewById(R.id.period_container).performClick();
        shadowOf(dialog().getListView()).performItemClick(0); // custom
        // Choosing custom reveals the date fields.
        assertEquals(View.VISIBLE, r.findViewById(R.id.from_date_container).getVisibility());
        LocalDate from = LocalDate.now().minusDays(3), to = LocalDate.now();
        r.findViewById(R.id.from_date_container).performClick();
        // DatePickerDialog months are zero-based, hence getMonthValue() - 1.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        loaded();
        assertEquals(DateTimeFormatter.ofPattern("dd.MM.yyyy").format(from), text(r, R.id.fromdate));
        r.findViewById(R.id.downloadbutton).performClick();

        // Only the from date was set; the to date is today, as the file name shows.
        String name = "Routes_report_CJ-01-ABC_" + from + "_" + to + ".pdf";
        assertEquals("content://ro.pellenex.pelleNex.fileprovider/pdfs/" + name, started(main, Intent.ACTION_VIEW).getDataString());
        String text = new String(Files.readAllBytes(new File(app.getCacheDir(), "pdfs/" + name).toPath()), "ISO-8859-1");
        assertTrue(text.contains("(Period: " + from + " 00:00:00 - " + to + " 23:59:59) Tj"));
        assertTrue(text.contains("(" + from + " 07:30 - 07:52  Depot -> City Center  ")); // Car 1's first trip that day
    }

    // ---- the rules these jobs rest on ----

    @Test
    public void withoutACarTheTabsOfferTheSearchAndASearchWithoutMatchesListsNothing() {
        openVehicles("admin", "admin123");
        // With no car chosen, each tab shows the empty view, and tapping it starts the search.
        // started removes that intent, so the next tab's check starts clean.
        for (int tab : new int[]{MAP, CHART, TRACKS, REPORTS}) {
            View v = tab(tab);
            assertEquals(View.VISIBLE, v.findViewById(R.id.empty_content).getVisibility());
            assertEquals(View.GONE, v.findViewById(R.id.content).getVisibility());
            v.findViewById(R.id.no_vehicle_selected_view).performClick();
            started(main, CarSearchActivity.class.getName());
        }
        // A filter with no matches ends on the nodata view with the list hidden.
        CarSearchActivity cs = search("no such car", false);
        assertEquals(View.GONE, cs.findViewById(R.id.carlist).getVisibility());
        assertEquals(app.getString(R.string.nodata), text(cs, R.id.nodata_text));
        cs.findViewById(R.id.back_layout).performClick();
        // Leaving through back_layout returns RESULT_CANCELED; handed back, it keeps the selectcar
        // prompt and a selected id of -1.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cs).getResultCode());
        back(cs);
        assertEquals(app.getString(R.string.selectcar), text(main, R.id.vehicle_text));
        assertEquals(-1, app.getSelectedCarId());
    }

    @Test
    public void aDriverFindsOnlyHisCarsAndTheLastCarReturnsAtTheNextStart() {
        openVehicles("driver", "driver123");
        main.findViewById(R.id.vehicle_text).performClick();
        CarSearchActivity cs = Robolectric.buildActivity(CarSearchActivity.class, started(main, CarSearchActivity.class.getName())).setup().get();
        ListView list = cs.findViewById(R.id.carlist);
        waitFor(() -> list.getAdapter().getCount() > 0); // no search needed: drivers get their cars at once
        // The driver's list holds exactly their two cars in this order, without any search.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("CJ-01-ABC", text(list.getAdapter().getView(0, null, list), R.id.number));
        assertEquals("CJ-10-TRK", text(list.getAdapter().getView(1, null, list), R.id.number));
        shadowOf(list).performItemClick(1);
        back(cs);
        loaded();

        // the next start: signing in on the login screen clears the app's memory
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((TextView) login.findViewById(R.id.username)).setText("driver");
        ((TextView) login.findViewById(R.id.password)).setText("driver123");
        login.findViewById(R.id.ok).performClick();
        // MainActivity is built from the intent Login started.
        main = Robolectric.buildActivity(MainActivity.class, started(login, MainActivity.class.getName())).setup().get();
        waitFor(() -> main.findViewById(R.id.vehicle_text) != null);
        // Car 201, chosen before, returns in the header and the selection, and its marker appears
        // on the map.
        assertEquals("CJ-10-TRK", text(main, R.id.vehicle_text));
        assertEquals(201, app.getSelectedCarId());
        GoogleMap map = map(fragment(MAP));
        waitFor(() -> map.getMarkers().size() == 1);
    }

    @Test
    public void withoutADieselMeterFuelRowsAndTheFuelReportAreLeftOut() {
        openVehicles("admin", "admin123");
        pick("car", "CJ-01-ABC");
        View v = fragment(MAP).getView();
        GoogleMap map = map(fragment(MAP));
        waitFor(() -> map.getMarkers().size() == 1);
        // CJ-01-ABC has no dieselmeter, so the fuel rows stay hidden on the live panel, on a past
        // day and on the tracks tab.
        assertEquals(View.GONE, v.findViewById(R.id.fuellayout).getVisibility());
        chooseDay(v, 3);
        assertEquals(View.GONE, v.findViewById(R.id.fuellayoutext).getVisibility());
        View t = tab(TRACKS);
        assertEquals(View.GONE, t.findViewById(R.id.fuellayout).getVisibility());

        View r = tab(REPORTS);
        r.findViewById(R.id.report_type_container).performClick();
        // The report type list then holds a single entry, the routes report.
        assertEquals(1, dialog().getListView().getAdapter().getCount());
        shadowOf(dialog().getListView()).performItemClick(0);
        assertEquals("Routes report", text(r, R.id.report_type));
    }
}
