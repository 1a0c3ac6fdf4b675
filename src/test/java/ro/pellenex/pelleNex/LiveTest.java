/*
 * Tests the Live screen's car search tab, selected-cars tab and live map against the test server's
 * answers from ask and the bundled fleet-data.json. Selected cars live in the CarDao singleton,
 * which is emptied before and after each test; store writes Car rows the way ticking does and
 * stored reads their server ids back. The map tests take the GoogleMap from the SupportMapFragment
 * inside the fragment tagged LIVE_MAP and compare its markers, polylines and circles with the
 * server's live data and the data file. Debounce and reload timers fire by advancing Robolectric's
 * main looper.
 */
package ro.pellenex.pelleNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ro.pellenex.pelleNex.Activity.MainActivity;
import ro.pellenex.pelleNex.Database.DAO.CarDao;
import ro.pellenex.pelleNex.Tools.Constants;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.types.Car;

/** J6, J7, J8: the Live screen's car lists and live map, from the app's start. */
public class LiveTest extends ServerTest {
    /**
     * Indexed by the server's status code "s": a row with s of 2 must show status_moving, and code
     * 0 maps to 0, no resource.
     */
    private static final int[] STATUS_ICONS = {0, R.drawable.status_stationary, R.drawable.status_moving,
            R.drawable.status_notconnected, R.drawable.status_stopped};
    /**
     * Parsed fleet-data.json, read afresh before each test.
     */
    private JSONObject data;
    private MainActivity main;
    private CarDao cars;

    @Before
    public void noStoredCars() throws Exception {
        // Clears stored cars before the test so rows left by an earlier run cannot change badges
        // or lists.
        cars = CarDao.initializeInstance(app);
        cars.deleteAllCar();
        try (InputStream in = getClass().getResourceAsStream("/fleet-data.json")) {
            // The whole resource is read at once and decoded as UTF-8.
            data = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** CarDao is a process-wide singleton: later tests start with no stored car too. */
    @After
    public void removeStoredCars() {
        cars.deleteAllCar();
    }

    /** An entry of the data file's list whose key has this value. */
    private JSONObject item(String list, String key, Object value) throws Exception {
        JSONArray a = data.getJSONArray(list);
        // The loop has no bound: with no match, getJSONObject past the end throws JSONException
        // and the test fails; equals compares boxed values, so the value's type must match what
        // the parser produced for that key.
        for (int i = 0; ; i++)
            if (a.getJSONObject(i).get(key).equals(value))
                return a.getJSONObject(i);
    }

    /** Stores the data file's vehicles, as ticking them does. */
    private void store(int... ids) throws Exception {
        for (int id : ids) {
            // Only the server id, the name and the plate (as number) are set.
            Car car = new Car();
            car.setServerId(id);
            car.setName(item("vehicles", "id", id).getString("name"));
            car.setNumber(item("vehicles", "id", id).getString("plate"));
            cars.addCar(car);
        }
    }

    private Set<Integer> stored() {
        Set<Integer> ids = new HashSet<>();
        for (Car car : cars.getAllCar())
            ids.add(car.getServerId());
        return ids;
    }

    /** The server's answer to a call in the app's session. */
    private String ask(String path, Object... params) {
        List<NameValuePair> p = new ArrayList<>();
        for (int i = 0; i < params.length; i += 2)
            p.add(new BasicNameValuePair("" + params[i], "" + params[i + 1]));
        return HttpRequests.getData(app, app.link + path + "?", p);
    }

    /** The server's status rows by vehicle id. */
    private Map<Integer, JSONObject> statuses(String ids) throws Exception {
        // ids is comma separated, as in "201,202"; rows are keyed by their "i" field.
        JSONArray a = new JSONArray(ask("/Live/GetVehicleStatusList", "vehicleIdList", ids));
        Map<Integer, JSONObject> out = new HashMap<>();
        for (int i = 0; i < a.length(); i++)
            out.put(a.getJSONObject(i).getInt("i"), a.getJSONObject(i));
        return out;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private TabHost tabs() {
        return main.findViewById(R.id.tab_host);
    }

    private String badge() {
        // Tab 1 is the selected-cars tab; its number view is the count of stored cars.
        return text(tabs().getTabWidget().getChildTabViewAt(1), R.id.number);
    }

    /** The list of a car tab, once its fragment is shown. */
    private ListView list(int tab) {
        // Each tab's fragment appears asynchronously, so this waits until its carlist exists.
        waitFor(() -> main.findViewById(tab).findViewById(R.id.carlist) != null);
        return main.findViewById(tab).findViewById(R.id.carlist);
    }

    private static List<String> plates(ListView list) {
        List<String> out = new ArrayList<>();
        // Only laid-out children count, so tests compare child counts, not adapter counts.
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(text(list.getChildAt(i), R.id.number));
        return out;
    }

    private void search(int tab, String text) {
        ((TextView) main.findViewById(tab).findViewById(R.id.searchtext)).setText(text);
        main.findViewById(tab).findViewById(R.id.search).performClick();
    }

    /** Runs the debounce timer after a tick (one second). */
    private static void afterTicks() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void searchShowsServerMatchesWithStatusAndTickingStoresThem() throws Exception {
        main = signIn("admin", "admin123");
        ListView list = list(R.id.all_car_tab);
        search(R.id.all_car_tab, "TRK");
        // The server's own answer to the same filter gives the expected order and count.
        JSONArray found = new JSONObject(ask("/Mobile/GetVehiclesByFilter", "filter", "TRK")).getJSONArray("data");
        // Statuses arrive after the list, so it also waits for row 1's location text.
        waitFor(() -> list.getChildCount() == found.length() && !text(list.getChildAt(1), R.id.location_text).isEmpty());
        Map<Integer, JSONObject> status = statuses("201,202");
        for (int i = 0; i < found.length(); i++) {
            JSONObject car = found.getJSONObject(i);
            assertEquals(car.getString("L"), text(list.getChildAt(i), R.id.number));
            ImageView icon = list.getChildAt(i).findViewById(R.id.status);
            // Row i matches server row i; its icon must be the one STATUS_ICONS gives for that
            // vehicle's status code.
            assertEquals(STATUS_ICONS[status.get(car.getInt("I")).getInt("s")], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // the offline truck's data has ended: its place stays put
        assertEquals(status.get(202).getString("sl"), text(list.getChildAt(1), R.id.location_text));

        // Ticking stores vehicle 201 at once and updates the badge; only after the one-second
        // debounce does the ticked car leave the list, leaving CJ-11-TRK.
        list.getChildAt(0).findViewById(R.id.car_checkBox).performClick();
        assertEquals(new HashSet<>(Arrays.asList(201)), stored());
        assertEquals("1", badge());
        afterTicks();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("CJ-11-TRK"), plates(list));

        // check_layout stores the remaining listed car, 202, and the emptied list shows the nodata
        // view.
        main.findViewById(R.id.all_car_tab).findViewById(R.id.check_layout).performClick();
        assertEquals(new HashSet<>(Arrays.asList(201, 202)), stored());
        assertEquals("2", badge());
        assertEquals(View.VISIBLE, main.findViewById(R.id.all_car_tab).findViewById(R.id.nodata).getVisibility());
    }

    @Test
    public void selectedCarsShowStoredOnesSearchLocallyAndUntickRemoves() throws Exception {
        // Stored before sign-in, so the badge already reads 3 when the screen opens.
        store(101, 201, 202);
        main = signIn("admin", "admin123");
        assertEquals("3", badge());
        tabs().getTabWidget().getChildTabViewAt(1).performClick();
        ListView list = list(R.id.selected_car_tab);
        Map<Integer, JSONObject> status = statuses("101,201,202");
        // the statuses the server gave are written back to the stored cars
        waitFor(() -> list.getChildCount() == 3 && cars.getCar(202).getStatus() != 0);
        for (int id : new int[]{101, 201, 202})
            assertEquals(status.get(id).getInt("s"), cars.getCar(id).getStatus());

        // Selected cars are searched locally: lower-case "trk" matches both truck plates, and an
        // empty text brings all three back.
        search(R.id.selected_car_tab, "trk");
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("CJ-10-TRK", "CJ-11-TRK"), plates(list));
        search(R.id.selected_car_tab, "");
        waitFor(() -> list.getChildCount() == 3);

        // Unticking row 1, CJ-10-TRK (201), deletes it from the store at once; the list shrinks
        // only after the debounce.
        list.getChildAt(1).findViewById(R.id.car_checkBox).performClick();
        assertEquals(new HashSet<>(Arrays.asList(101, 202)), stored());
        assertEquals("2", badge());
        afterTicks();
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("CJ-01-ABC", "CJ-11-TRK"), plates(list));

        // On this tab check_layout unticks every stored car, leaving the store empty and the badge
        // at 0.
        main.findViewById(R.id.selected_car_tab).findViewById(R.id.check_layout).performClick();
        assertTrue(stored().isEmpty());
        assertEquals("0", badge());
    }

    private GoogleMap openMap() {
        // Tab 2 holds the map; single-element arrays let the lambdas below set results while their
        // captured variables stay effectively final.
        tabs().getTabWidget().getChildTabViewAt(2).performClick();
        Fragment[] live = new Fragment[1];
        waitFor(() -> (live[0] = main.getSupportFragmentManager().findFragmentByTag("LIVE_MAP")) != null
                && live[0].getView() != null);
        GoogleMap[] map = new GoogleMap[1];
        // The map fragment is a child of LIVE_MAP and may appear after it, and getMapAsync hands
        // the map back only later.
        waitFor(() -> live[0].getChildFragmentManager().findFragmentById(R.id.mapView) != null);
        ((SupportMapFragment) live[0].getChildFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private static String at(double lat, double lon) {
        // Coordinates become text using Java's double formatting, so markers and server data must
        // agree exactly.
        return lat + "," + lon;
    }

    private static Set<String> markers(GoogleMap map) {
        Set<String> out = new HashSet<>();
        for (Marker m : map.getMarkers())
            out.add(at(m.getPosition().latitude, m.getPosition().longitude));
        return out;
    }

    /** Car positions and tracks (each ending at the car) in the server's live data. */
    private static Set<String> positions(JSONArray live, boolean tracks) throws Exception {
        Set<String> out = new HashSet<>();
        for (int i = 0; i < live.length(); i++) {
            JSONObject car = live.getJSONObject(i);
            List<String> track = new ArrayList<>();
            // Tracks come from the first TH_ entry's Points; with tracks false the loop is skipped
            // and the entry is just "cLat,cLon".
            JSONArray points = car.getJSONArray("TH_").getJSONObject(0).getJSONArray("Points");
            for (int j = 0; tracks && j < points.length(); j++)
                track.add(at(points.getJSONObject(j).getDouble("Latitude"), points.getJSONObject(j).getDouble("Longitude")));
            track.add(at(car.getDouble("cLat"), car.getDouble("cLon")));
            // With tracks true each car becomes "[p1, p2, ..., car]", List.toString of its points
            // followed by its current position.
            out.add(tracks ? track.toString() : track.get(0));
        }
        return out;
    }

    private static Set<String> lines(GoogleMap map) {
        Set<String> out = new HashSet<>();
        for (Polyline line : map.getPolylines()) {
            List<String> track = new ArrayList<>();
            for (LatLng p : line.getPoints())
                track.add(at(p.latitude, p.longitude));
            // Built in the same form as positions(live, true), so equal sets mean every polyline
            // ends at its car.
            out.add(track.toString());
        }
        return out;
    }

    private JSONArray liveData(String ids) throws Exception {
        // Asks for the last 10 minutes of data, with no future measurements.
        return new JSONArray(ask("/Live/GetLiveData", "vehicleId", ids, "forThisManyMinutes", 10, "noFutureMeasurements", true));
    }

    @Test
    public void liveMapDrawsStoredCarsWhereTheServerSaysTapShowsMeasurementAndTimerReloads() throws Exception {
        store(101, 201);
        main = signIn("admin", "admin123");
        JSONArray before = liveData("101,201");
        GoogleMap map = openMap();
        waitFor(() -> map.getMarkers().size() == 2 && map.getPolylines().size() == 2);
        JSONArray after = liveData("101,201");
        // the app asked between the two answers (they differ only if a minute began meanwhile)
        JSONArray live = markers(map).equals(positions(before, false)) ? before : after;
        assertEquals(positions(live, false), markers(map));
        assertEquals(positions(live, true), lines(map));
        Map<Integer, JSONObject> status = statuses("101,201");
        for (int id : new int[]{101, 201})
            assertEquals(status.get(id).getInt("s"), cars.getCar(id).getStatus());

        // Calls the map's click listener directly, as a tap on the first marker would.
        map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(0));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String plate = text(dialog.getWindow().getDecorView(), R.id.title);
        // The dialog's title is the plate; the matching live entry is chosen by V_.Lp, otherwise
        // the second entry.
        JSONObject car = plate.equals(live.getJSONObject(0).getJSONObject("V_").getString("Lp"))
                ? live.getJSONObject(0) : live.getJSONObject(1);
        int id = car.getJSONObject("V_").getInt("Id");
        JSONArray series = new JSONArray(ask("/Analysis/GetAvailableDataSeries", "vehicleId", id));
        // OR-ing every offered series' Value asks for all of them in a single measurement request.
        long mask = 0;
        for (int i = 0; i < series.length(); i++)
            mask |= series.getJSONObject(i).getLong("Value");
        JSONObject m = new JSONObject(ask("/Home/GetMeasurement", "id", car.getString("mId"),
                "requestedMeasurementType", mask, "vehicleId", id));
        View shown = dialog.getWindow().getDecorView();
        assertEquals(m.getString("d"), text(shown, R.id.date_text));
        assertEquals(m.getString("l"), text(shown, R.id.nametext));
        ViewGroup rows = shown.findViewById(R.id.table);
        // Rows 0 to 2 are fixed: latitude, longitude, then a text starting with the car's "cs".
        assertEquals("" + m.getDouble("lat"), text(rows.getChildAt(0), R.id.text2));
        assertEquals("" + m.getDouble("lon"), text(rows.getChildAt(1), R.id.text2));
        assertTrue(text(rows.getChildAt(2), R.id.text2).startsWith("" + car.getDouble("cs")));
        // then a row for each offered series that has a value, but speed and ignition
        int row = 3;
        for (int i = 0; i < series.length(); i++) {
            // Constants.measurementTypes maps a series' Value to its measurement type, whose code
            // is the key in the measurement.
            String code = Constants.measurementTypes.get(series.getJSONObject(i).getLong("Value")).code;
            if (code.equals("s") || code.equals("i") || !m.has(code))
                continue;
            assertEquals(series.getJSONObject(i).getString("MeasurementTitle"), text(rows.getChildAt(row), R.id.text1));
            assertTrue(text(rows.getChildAt(row++), R.id.text2).startsWith(String.format("%.1f", m.getDouble(code))));
        }
        // row counts only the rows checked, so equality means no extra rows are shown.
        assertEquals(row, rows.getChildCount());

        // a car stored meanwhile shows at the next reload, user.lrf seconds after the screen began
        store(202);
        // The reload period comes from the admin's "lrf" right in the data file.
        int lrf = item("users", "name", "admin").getJSONObject("rights").getInt("lrf");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(lrf - 1));
        // One second before the period the dialog is still the latest; one second later a
        // different dialog is, which the test takes as the reload starting.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        // The reload draws vehicle 202 as a third marker.
        waitFor(() -> map.getMarkers().size() == 3);
    }

    @Test
    public void mapFabDrawsLocalPoisAndTogglesMapType() throws Exception {
        main = signIn("admin", "admin123");
        // the local POIs come from the POI screen's sync
        main.findViewById(R.id.menu_agriculture).performClick();
        // Waits until the POI list has entries, so the local POIs exist before the map opens.
        waitFor(() -> main.findViewById(R.id.poi_list) != null && ((ListView) main.findViewById(R.id.poi_list)).getCount() > 0);
        // Stores one car so the map has something to show.
        store(101);
        main.findViewById(R.id.menu_live).performClick();
        GoogleMap map = openMap();
        waitFor(() -> map.getMarkers().size() == 1);

        // POI id 1 in the data file; its place, radius and color are checked against the drawn
        // circle.
        JSONObject yard = item("pois", "id", 1);
        // the user moves the map to the depot; the move ends before the tap
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(yard.getDouble("lat"), yard.getDouble("lon")), 15)));
        // Runs queued camera work so the move is finished before the button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        View poiButton = main.findViewById(R.id.fab_poi);
        // The test expects exactly one circle, matching the POI's centre, radius and fill color; a
        // second tap removes every circle.
        poiButton.performClick();
        waitFor(() -> map.getCircles().size() > 0);
        assertEquals(1, map.getCircles().size());
        Circle circle = map.getCircles().get(0);
        assertEquals(at(yard.getDouble("lat"), yard.getDouble("lon")), at(circle.getCenter().latitude, circle.getCenter().longitude));
        assertEquals(yard.getDouble("radius"), circle.getRadius(), 0);
        assertEquals(Color.parseColor(yard.getString("color")), circle.getFillColor());
        assertTrue(circle.isVisible());
        poiButton.performClick();
        assertTrue(map.getCircles().isEmpty());

        TextView type = main.findViewById(R.id.map_type_button);
        // Each tap switches between hybrid and normal map types; the button then names the other
        // type.
        type.performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertEquals(app.getString(R.string.normal), type.getText().toString());
        type.performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void carListsLoadAtOnceOnlyForNonAdminsAndAnUnmatchedSearchShowsNoData() throws Exception {
        main = signIn("admin", "admin123");
        ListView list = list(R.id.all_car_tab);
        View noData = main.findViewById(R.id.all_car_tab).findViewById(R.id.nodata);
        // An admin gets no cars until a search, only the admin hint.
        assertEquals(app.getString(R.string.nodata_admin), text(noData, R.id.nodata_text));
        assertEquals(0, list.getCount());
        search(R.id.all_car_tab, "no such car");
        waitFor(() -> app.getString(R.string.nodata).equals(text(noData, R.id.nodata_text)));
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertEquals(0, list.getCount());
        // cancel clears the filter: every car of the user
        main.findViewById(R.id.all_car_tab).findViewById(R.id.cancel).performClick();
        // The expected count is the server's answer for an empty filter in the same session.
        int all = new JSONObject(ask("/Mobile/GetVehiclesByFilter", "filter", "")).getJSONArray("data").length();
        waitFor(() -> list.getCount() == all);

        // Signing in again replaces main; for the driver the list fills without a search, in the
        // server's order.
        main = signIn("driver", "driver123");
        ListView own = list(R.id.all_car_tab);
        JSONArray mine = new JSONObject(ask("/Mobile/GetVehiclesByFilter", "filter", "")).getJSONArray("data");
        waitFor(() -> own.getChildCount() == mine.length());
        for (int i = 0; i < mine.length(); i++)
            assertEquals(mine.getJSONObject(i).getString("L"), text(own.getChildAt(i), R.id.number));
    }

    @Test
    public void mapWithNoStoredCarAsksForOneAndAppearsOnceOneIsTicked() throws Exception {
        main = signIn("admin", "admin123");
        // With no stored car the map tab shows a placeholder in place of the map content.
        tabs().getTabWidget().getChildTabViewAt(2).performClick();
        waitFor(() -> main.findViewById(R.id.no_vehicle_selected_view) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_content).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_vehicle_selected_view).getVisibility());

        tabs().getTabWidget().getChildTabViewAt(0).performClick();
        ListView list = list(R.id.all_car_tab);
        // The search matches one car; ticking it stores it, and the map then shows its marker with
        // the content visible.
        search(R.id.all_car_tab, "CJ-01");
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.car_checkBox).performClick();
        GoogleMap map = openMap();
        waitFor(() -> map.getMarkers().size() == 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.content).getVisibility());
    }
}
