/*
 * Drives the admin screen under Robolectric against a running server. Each test signs in as admin,
 * opens the admin menu, switches tabs and checks the status monitor, HuGo table, notification
 * history and watch list against the server's own answers. The helpers call the server directly in
 * the app's session to read expected values, to set worker status or to reset HuGo checks; the
 * tests that change server state restore it in finally blocks. The alarm tests fire the scheduled
 * alarm, run StatusService by hand, and compare the posted notification's lines and the stored
 * history rows. Preferences are written before openAdmin, because the screens and the service read
 * them; the app's gettingdata, link and isalarmsetted fields coordinate the waits.
 */
package ro.pellenex.pelleNex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.achartengine.model.CategorySeries;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ro.pellenex.pelleNex.Activity.CarSearchActivity;
import ro.pellenex.pelleNex.Activity.MainActivity;
import ro.pellenex.pelleNex.Activity.NotificationHistoryActivity;
import ro.pellenex.pelleNex.Activity.VehicleStatusActivity;
import ro.pellenex.pelleNex.Database.DAO.NotificationHistoryDAO;
import ro.pellenex.pelleNex.Database.DAO.VehicleStatusDAO;
import ro.pellenex.pelleNex.Database.Types.NotificationHistory;
import ro.pellenex.pelleNex.Database.Types.VehicleStatus;
import ro.pellenex.pelleNex.Fragments.VehicleFragment;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.notification.StatusService;

/** The admin screen (J18-J22), signed in as admin, on the replacement server's data. */
public class AdminTest extends ServerTest {

    /** The server's answer to a call, in the app's signed-in session. */
    private String server(boolean post, String path, String... kv) {
        // Pairs up alternating key and value arguments: ("workerName", "X", "newStatus", "50")
        // gives two pairs. An odd count throws on the last key, since kv[i + 1] is read.
        List<NameValuePair> p = new ArrayList<>();
        for (int i = 0; i < kv.length; i += 2)
            p.add(new BasicNameValuePair(kv[i], kv[i + 1]));
        // Builds the URL from app.link, so while a test points link elsewhere, these calls go
        // there too.
        return post ? HttpRequests.POST(app, app.link + path, p) : HttpRequests.getData(app, app.link + path, p);
    }

    private void worker(String name, int status) {
        // Requires the exact reply {"success":true}. The tests pass 50 to make a worker's icon
        // show status_stopped and 20 to put it back.
        assertEquals("{\"success\":true}", server(true, "/ControlPanel/SetWorkerStatus", "workerName", name, "newStatus", "" + status));
    }

    private MainActivity openAdmin() {
        MainActivity main = signIn("admin", "admin123");
        main.findViewById(R.id.menu_admin).performClick();
        // The admin menu's first fragment, tagged STATUS, is added asynchronously, so callers can
        // read its view only after this wait.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("STATUS") != null);
        return main;
    }

    /** Clicks the admin screen's tab and returns its fragment's view. */
    private static View tab(MainActivity main, int index, String tag) {
        // Looks up the TabHost inside the fragment in R.id.fragment, which openAdmin has made the
        // admin screen.
        TabHost tabs = main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView().findViewById(R.id.tab_host);
        tabs.getTabWidget().getChildTabViewAt(index).performClick();
        // A one-element array lets the lambda hand the found fragment out, since lambdas capture
        // only effectively final locals. The wait also needs the fragment's view, which is created
        // after the fragment is added.
        Fragment[] f = new Fragment[1];
        waitFor(() -> (f[0] = main.getSupportFragmentManager().findFragmentByTag(tag)) != null && f[0].getView() != null);
        return f[0].getView();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int icon(View v, int id) {
        // Compares drawables by the resource id Robolectric recorded when the drawable was loaded,
        // so tests can assert R.drawable constants.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int color(View v) {
        // Any background that is not a ColorDrawable, including null, gives 0. A wait for a real
        // color then keeps polling instead of throwing.
        return v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 0;
    }

    private static long seconds(String hms) {
        // Hours are not capped at 24: "30:00:05" gives 30*3600 + 0*60 + 5 = 108005. A value with
        // fewer than three fields throws.
        String[] f = hms.split(":");
        return Long.parseLong(f[0]) * 3600 + Long.parseLong(f[1]) * 60 + Long.parseLong(f[2]);
    }

    /** The HuGo body table's plates, top down (its last row is the zero-height title). */
    private static List<String> plates(TableLayout table) {
        List<String> out = new ArrayList<>();
        // Stops one row short so that the trailing title row is skipped.
        for (int i = 0; i < table.getChildCount() - 1; i++)
            out.add(text(table.getChildAt(i), R.id.plate));
        return out;
    }

    private void hugoSearch(View hugo, String filter) {
        TableLayout table = hugo.findViewById(R.id.table);
        // Clearing first makes the wait below pass only once the new search result has been drawn,
        // not on the old rows.
        table.removeAllViews();
        ((TextView) hugo.findViewById(R.id.hugosearchtext)).setText(filter);
        // Hugo ignores a search while another list loads, such as the status monitor's workers
        waitFor(() -> !app.gettingdata);
        hugo.findViewById(R.id.hugosearch).performClick();
        waitFor(() -> table.getChildCount() > 0);
    }

    /** Taps the HuGo row of the plate and returns its action dialog. */
    private static AlertDialog rowDialog(View hugo, String plate) {
        TableLayout table = hugo.findViewById(R.id.table);
        // The plate must be in the current table; otherwise indexOf gives -1 and getChildAt(-1)
        // gives null.
        table.getChildAt(plates(table).indexOf(plate)).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses; the status
        // test uses it to read the private mSeries pie data.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void clearWatchList(VehicleStatusDAO dao) {
        // Leaves the watch list empty, so that each test controls which vehicles are watched.
        for (VehicleStatus v : dao.getAllVehicleStatus())
            dao.deleteVehiclestatus(v.getVehicleId());
    }

    /** Fires the armed alarm and runs the StatusService it starts; returns the posted notification's lines. */
    private List<String> runAlarm(ShadowAlarmManager alarms) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing all notifications first means the wait below is met only by the notification
        // this run posts with id 100.
        nm.cancelAll();
        // Exactly one alarm is expected to be armed; the first scheduled one is fired.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        Intent run = shadowOf(app).getNextStartedService();
        assertEquals(StatusService.class.getName(), run.getComponent().getClassName());
        // The alarm only records the started service intent, so the test checks that it targets
        // StatusService and then creates and runs the service itself.
        Robolectric.buildIntentService(StatusService.class, run).create().startCommand(0, 1);
        waitFor(() -> shadowOf(nm).getNotification(100) != null && !app.gettingdata);
        Notification n = shadowOf(nm).getNotification(100);
        assertEquals("Pellenex alarm", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification must carry a channel id, and that channel must be registered with the
        // manager.
        assertNotNull(n.getChannelId());
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        List<String> lines = new ArrayList<>();
        for (CharSequence c : n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES))
            lines.add(c.toString().replaceAll("=30:00:\\d\\d", "=30:00"));
        return lines;
    }

    @Test
    public void statusMonitorShowsServerTotalsWorkersAndArmsAlarm() throws Exception {
        // notify arms the alarm, and the frequency string becomes its interval, asserted as 60000
        // below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notify", true)
                .putString("frequency", "60000").commit();
        MainActivity main = openAdmin();
        // Stops the reverse geocoder before loading, so its icon shows status_stopped; the finally
        // block restores 20 even when an assertion fails.
        worker("ReverseGeocoderWorker", 50);
        try {
            Fragment status = main.getSupportFragmentManager().findFragmentByTag("STATUS");
            View v = status.getView();
            v.findViewById(R.id.load_button).performClick();
            TableLayout table = v.findViewById(R.id.table);
            // Waits for more than the header row and for the loading flag to clear.
            waitFor(() -> table.getChildCount() > 1 && !app.gettingdata);
            // Reads the expected totals from the server: per status, "c" is the count, "m" the
            // minimum and "a" the maximum time in seconds.
            JSONArray totals = new JSONArray(server(false, "/Live/GetVehicleStatusTotals?", "filter", ""));
            int sum = 0;
            for (int i = 0; i < totals.length(); i++)
                sum += totals.getJSONObject(i).getInt("c");
            assertEquals(4, sum);
            // One row per status plus the header at index 0, hence row i + 1 below.
            assertEquals(totals.length() + 1, table.getChildCount());
            CategorySeries pie = (CategorySeries) field(status, "mSeries");
            assertEquals(totals.length(), pie.getItemCount());
            for (int i = 0; i < totals.length(); i++) {
                JSONObject t = totals.getJSONObject(i);
                View row = table.getChildAt(i + 1);
                assertEquals("" + t.getInt("c"), text(row, R.id.number));
                // Percent is count over sum: c = 1 of sum 4 gives 25.0 and the text "25.0%".
                assertEquals(new DecimalFormat("#.0").format(t.getInt("c") * 100.0 / sum) + "%", text(row, R.id.percent));
                // The on-screen durations are read later than the server's totals and keep
                // growing, so a drift of up to 5 seconds is allowed.
                assertTrue(Math.abs(seconds(text(row, R.id.min)) - t.getLong("m")) <= 5);
                assertTrue(Math.abs(seconds(text(row, R.id.max)) - t.getLong("a")) <= 5);
                assertEquals(t.getInt("c"), pie.getValue(i), 0);
            }
            // status 3: truck 202 went offline 30 hours before the server started (data file)
            assertEquals("1", text(table.getChildAt(3), R.id.number));
            // The minimum duration of that row has 30 hours.
            assertTrue(text(table.getChildAt(3), R.id.min).startsWith("30:"));
            assertEquals(R.drawable.status_moving, icon(v, R.id.trackgenerator));
            assertEquals(R.drawable.status_stopped, icon(v, R.id.reversegeocoder));
            assertEquals(R.drawable.status_moving, icon(v, R.id.eventgenerator));

            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            // The alarm is armed because notify was on when the status screen loaded.
            assertEquals(1, alarms.getScheduledAlarms().size());
            assertEquals(60000, alarms.getScheduledAlarms().get(0).getIntervalMs());
            // With notify off, a reload is expected to cancel the alarm.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notify", false).commit();
            main.findViewById(R.id.reload_layout).performClick();
            waitFor(() -> alarms.getScheduledAlarms().isEmpty());

            // a reply that is no list changes nothing, and the next reload loads again
            String link = app.link;
            // A link the server answers with no list: after settle runs the pending work and the
            // link is restored, the emptied table must fill again, showing the bad reply did not
            // stop later reloads.
            app.link = link + "/nothing";
            main.findViewById(R.id.reload_layout).performClick();
            settle();
            app.link = link;
            table.removeAllViews();
            main.findViewById(R.id.reload_layout).performClick();
            waitFor(() -> table.getChildCount() > 1);
        } finally {
            worker("ReverseGeocoderWorker", 20);
        }
    }

    @Test
    public void alarmRunAlertsOnServerDataAndUpdatesOpenScreens() throws Exception {
        // Turns on the alarm and each alert kind; the NotConnected threshold and the saved
        // "NotConnected" notification make the service add a NotConnected line first.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notify", true).putString("frequency", "60000")
                .putBoolean("hugoalarm", true).putBoolean("systemstatusalert", true).putBoolean("adapterstatusalert", true)
                .putBoolean("statusnotification", true).putString("NotConnectedtimemin", "3600000").commit();
        new Preferences(app).saveNotification("NotConnected");
        VehicleStatusDAO watch = VehicleStatusDAO.initializeInstance(app);
        clearWatchList(watch);
        // watched while truck 202 was still connected and car 101 was not
        watch.addVehicleStatus(new VehicleStatus(202, "CJ-11-TRK", 1, 0, "Truck 2"));
        watch.addVehicleStatus(new VehicleStatus(101, "CJ-01-ABC", 3, 0, "Car 1"));
        MainActivity main = openAdmin();
        View status = main.getSupportFragmentManager().findFragmentByTag("STATUS").getView();
        status.findViewById(R.id.load_button).performClick();
        // Waits until loading ends and the alarm has been armed.
        waitFor(() -> !app.gettingdata && app.isalarmsetted);
        assertEquals(R.drawable.status_moving, icon(status, R.id.reversegeocoder));
        View hugo = tab(main, 1, "HUGO");
        View light = hugo.findViewById(R.id.systemstatus);
        // The HuGo system light is green before the worker is stopped.
        waitFor(() -> color(light) == app.getColor(R.color.green));

        worker("ReverseGeocoderWorker", 50);
        // In seconds, the unit of the history rows' dates, so the filter below keeps only rows
        // this run wrote.
        long start = System.currentTimeMillis() / 1000;
        try {
            List<String> lines = runAlarm(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)));
            // 30 hours and the minutes the test run has taken so far
            assertTrue(lines.get(0), lines.get(0).matches("NotConnected Recentime=30:\\d\\d(:\\d\\d)?"));
            assertEquals(Arrays.asList("CJ-11-TRK DISCONNECTED", "CJ-01-ABC CONNECTED",
                    "CJ-11-TRK Jump=3", "System status: Degraded"), lines.subList(1, lines.size()));
            List<String> history = new ArrayList<>();
            // add(0) reverses the DAO's order, so the list reads in the order the notification
            // shows; the prefixes are the alert types: 4 for NotConnected, 2 for status change, 3
            // for HuGo and system.
            for (NotificationHistory h : NotificationHistoryDAO.initializeInstance(app).getAllNotificationHistory())
                if (h.getDate() >= start)
                    history.add(0, h.getType() + " " + h.getMessage().replaceAll("=30:\\d\\d(:\\d\\d)?", "=30h"));
            assertEquals(Arrays.asList("4 NotConnected Recentime=30h", "2 CJ-11-TRK DISCONNECTED", "2 CJ-01-ABC CONNECTED",
                    "3 CJ-11-TRK Jump=3", "3 System status: Degraded"), history);
            assertEquals(3, watch.getVehicleStatusByVehicleId(202).getStatus());
            // The service leaves the four status strings and three HuGo cars on the app.
            assertEquals(Arrays.asList("1", "Degraded", "4", "Connected"), Arrays.asList(app.hugoservoceStatuses));
            assertEquals(3, app.hugoCars.size());
            // the open screens follow the service's broadcast
            waitFor(() -> color(light) == app.getColor(R.color.yellow));
            waitFor(() -> icon(status, R.id.reversegeocoder) == R.drawable.status_stopped);
        } finally {
            worker("ReverseGeocoderWorker", 20);
        }
    }

    @Test
    public void alertOpensItsTabOnceThenTheLastTabIsRestored() {
        // Makes STAUS_CHANGE the last tab used.
        tab(openAdmin(), 3, "STAUS_CHANGE");
        // a HuGo alert, as StatusService leaves it; then its notification opens the app
        app.setActivetab(3);
        // With active tab 3 set, a new MainActivity opens on HUGO instead of the last tab.
        MainActivity alerted = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost tabs = alerted.findViewById(R.id.tab_host);
        assertEquals("HUGO", tabs.getCurrentTabTag());
        waitFor(() -> alerted.getSupportFragmentManager().findFragmentByTag("HUGO") != null);
        // Visiting STAUS_CHANGE again makes it the last tab; the next activity opens there, so the
        // alert value is used only once.
        tab(alerted, 3, "STAUS_CHANGE");
        assertEquals("STAUS_CHANGE", ((TabHost) Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.tab_host)).getCurrentTabTag());
    }

    @Test
    public void alarmHugoAlertsNeedTheEventGeneratorThenOfflineThenSolved() throws Exception {
        // The interval here is 120000; the HuGo and system alerts are on, and the watch list is
        // cleared, so no status change lines appear.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notify", true).putString("frequency", "120000")
                .putBoolean("hugoalarm", true).putBoolean("systemstatusalert", true).commit();
        clearWatchList(VehicleStatusDAO.initializeInstance(app));
        MainActivity main = openAdmin();
        main.getSupportFragmentManager().findFragmentByTag("STATUS").getView().findViewById(R.id.load_button).performClick();
        waitFor(() -> !app.gettingdata && app.isalarmsetted);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // With the event generator stopped, only the system status line is posted.
        worker("EventGeneratorWorker", 50);
        try {
            // truck 202 is over the jump threshold, but only a running event generator raises HuGo alerts
            assertEquals(Arrays.asList("System status: Degraded"), runAlarm(alarms));
        } finally {
            worker("EventGeneratorWorker", 20);
        }
        // offline: the screen and the service say so
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network so it can be restored after the offline checks.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.reload_layout).performClick();
        // A reload while offline shows the internet error toast.
        assertEquals(app.getString(R.string.interneterror), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("No Internet Connection!"), runAlarm(alarms));
        // a tap on it opens the status tab
        Notification offline = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        // The notification's tap intent carries NOTIFICATION_STATUS; -1 would mean the extra is
        // missing.
        assertEquals(StatusService.NOTIFICATION_STATUS, shadowOf(offline.contentIntent).getSavedIntent().getIntExtra(StatusService.NOTIFICATION, -1));
        shadowOf(cm).setActiveNetworkInfo(network);
        // Back online with HuGo alerts off, the next run only reports "Solved!", and the newest
        // history row has type 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("hugoalarm", false).commit();
        assertEquals(Arrays.asList("Solved!"), runAlarm(alarms));
        assertEquals(1, NotificationHistoryDAO.initializeInstance(app).getAllNotificationHistory().get(0).getType());
    }

    @Test
    public void hugoTableSearchCheckAndJumpToVehicle() throws Exception {
        // Saved so the finally block can restore it for later tests.
        TimeZone zone = TimeZone.getDefault();
        // local noon, so that 23:00 lies ahead today
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - new Date().toInstant().atZone(ZoneOffset.UTC).getHour())));
        try {
            MainActivity main = openAdmin();
            View hugo = tab(main, 1, "HUGO");
            TableLayout table = hugo.findViewById(R.id.table);
            // Waits for rows and for the adapter light to leave its initial gray.
            waitFor(() -> table.getChildCount() > 1 && color(hugo.findViewById(R.id.adapterstatus)) != app.getColor(R.color.time_gray));
            // One row per HuGo unit the server lists, plus the trailing title row.
            assertEquals(new JSONArray(server(false, "/Vehicle/GetCurrentHugoStatusList?", "filter", "")).length() + 1, table.getChildCount());
            // the data file's HuGo units: 202 is over the thresholds (no GPRS, jump 3), 101 is not in MA
            assertEquals(Arrays.asList("CJ-11-TRK", "CJ-10-TRK", "CJ-01-ABC"), plates(table));
            // The first row carries the #520300 shade; the second is not #3D0200 until the GPS
            // threshold is raised in the threshold test.
            assertEquals(Color.parseColor("#520300"), color(table.getChildAt(0)));
            assertNotEquals(Color.parseColor("#3D0200"), color(table.getChildAt(1)));
            // GPS 65 and jump 3 of CJ-11-TRK.
            assertEquals("65", text(table.getChildAt(0), R.id.gps));
            assertEquals("3", text(table.getChildAt(0), R.id.jump));
            assertEquals(app.getColor(R.color.green), color(hugo.findViewById(R.id.systemstatus)));
            assertEquals(app.getColor(R.color.green), color(hugo.findViewById(R.id.adapterstatus)));

            // a reply that is no list changes nothing, and the next search loads again
            String link = app.link;
            // Same bad-reply check as in the status test, this time on the HuGo search.
            app.link = link + "/nothing";
            hugo.findViewById(R.id.hugosearch).performClick();
            settle();
            app.link = link;
            // hugoSearch waits for loading to end first, since a search is ignored while a list
            // loads.
            hugoSearch(hugo, "TRK");
            assertEquals(Arrays.asList("CJ-11-TRK", "CJ-10-TRK"), plates(table));

            AlertDialog row = rowDialog(hugo, "CJ-10-TRK");
            // The time picker opens from the row dialog's check button; 23:00 is later today
            // because local time is noon.
            TimePickerDialog time = checkTime(main, row);
            time.updateTime(23, 0);
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // the row dialog opens again once the server took the check
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != row && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.validationusername) != null);
            // Closes the reopened row dialog.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // the server keeps the check: a reload shows who checked and until when
            hugoSearch(hugo, "CJ-10");
            assertEquals(R.drawable.border, shadowOf(table.getChildAt(0).getBackground()).getCreatedFromResId());
            AlertDialog d = rowDialog(hugo, "CJ-10-TRK");
            // The name has a leading space; the time is today's date at 23:00 in MM/dd/yyyy HH:mm.
            assertEquals(" admin", text(d.getWindow().getDecorView(), R.id.validationusername));
            assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new Date()) + " 23:00", text(d.getWindow().getDecorView(), R.id.validationtime));

            // The dialog's search image opens VehicleFragment with that vehicle selected: id 201,
            // plate CJ-10-TRK.
            d.findViewById(R.id.searchImage).performClick();
            waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof VehicleFragment);
            assertEquals(201, app.getSelectedCarId());
            assertEquals("CJ-10-TRK", app.getSelectedCar().getNumber());
        } finally {
            TimeZone.setDefault(zone);
            // Posts -1 as the check time of vehicle 201 even when an assertion failed, so that the
            // check stored above does not carry into other tests.
            server(true, "/Vehicle/ValidateHugoStatusUntil", "utcDateTime", "-1", "vehicleId", "201");
        }
    }

    /** Taps the row dialog's check button; returns the time picker it opens. */
    private static TimePickerDialog checkTime(MainActivity main, AlertDialog row) {
        row.findViewById(R.id.checkbutton).performClick();
        DialogFragment[] picker = new DialogFragment[1];
        // The picker is a DialogFragment tagged timePicker; its dialog exists only after it is
        // shown.
        waitFor(() -> (picker[0] = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("timePicker")) != null
                && picker[0].getDialog() != null);
        return (TimePickerDialog) picker[0].getDialog();
    }

    @Test
    public void cancelledCheckTimeLeavesTheRowAndSendsNothing() throws Exception {
        MainActivity main = openAdmin();
        View hugo = tab(main, 1, "HUGO");
        waitFor(() -> ((TableLayout) hugo.findViewById(R.id.table)).getChildCount() > 1);
        // Cancelling must remove the picker and leave the server's "y" check time null for CJ-10.
        checkTime(main, rowDialog(hugo, "CJ-10-TRK")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("timePicker"));
        assertTrue(new JSONArray(server(false, "/Vehicle/GetCurrentHugoStatusList?", "filter", "CJ-10")).getJSONObject(0).isNull("y"));
    }

    /** Sends the row dialog's report/solve button of the plate after its countdown. */
    private static void obuError(View hugo, String plate, int label) {
        AlertDialog d = rowDialog(hugo, plate);
        // The neutral button is labelled with the given string, so the same helper serves both
        // report and solve.
        assertEquals(hugo.getContext().getString(label), d.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // Reset so that the wait below sees only the toast from this click.
        ShadowToast.reset();
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Advances the main looper's clock by 5 seconds so that the countdown finishes and the
        // request is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(hugo.getContext().getString(R.string.success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hugoThresholdsSortingErrorReportAndCheckReset() throws Exception {
        // With threshold 96, truck 201's GPS of 96 counts as at the threshold.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gpstreshold", "96").commit();
        MainActivity main = openAdmin();
        View hugo = tab(main, 1, "HUGO");
        TableLayout table = hugo.findViewById(R.id.table);
        waitFor(() -> table.getChildCount() > 1);
        // GPS 96 of truck 201 is now at the threshold: both trucks are red, the higher ecomotive status first
        assertEquals(Arrays.asList("CJ-11-TRK", "CJ-10-TRK", "CJ-01-ABC"), plates(table));
        assertEquals(Color.parseColor("#3D0200"), color(table.getChildAt(1)));
        TableLayout header = hugo.findViewById(R.id.title);
        // The first tap on the plate header sorts by plate ascending; the second tap brings back
        // the default order.
        header.getChildAt(0).findViewById(R.id.plate).performClick();
        assertEquals(Arrays.asList("CJ-01-ABC", "CJ-10-TRK", "CJ-11-TRK"), plates(table));
        header.getChildAt(0).findViewById(R.id.plate).performClick();
        assertEquals(Arrays.asList("CJ-11-TRK", "CJ-10-TRK", "CJ-01-ABC"), plates(table));

        hugoSearch(hugo, "CJ-01");
        // Each report or solve needs a fresh search, since the row state comes from the server;
        // after solving, the server's "m" is 0.
        obuError(hugo, "CJ-01-ABC", R.string.reporterror);
        hugoSearch(hugo, "CJ-01");
        obuError(hugo, "CJ-01-ABC", R.string.errorsolved);
        assertEquals(0, new JSONArray(server(false, "/Vehicle/GetCurrentHugoStatusList?", "filter", "CJ-01")).getJSONObject(0).getInt("m"));

        // Now, cut to whole seconds, plus one hour in milliseconds: at 1000500 ms it gives (1000 +
        // 3600) * 1000 = 4600000.
        long until = (System.currentTimeMillis() / 1000 + 3600) * 1000;
        // Stores a check for vehicle 101 directly on the server, so that the reset below has
        // something to clear.
        assertTrue(server(true, "/Vehicle/ValidateHugoStatusUntil", "utcDateTime", "" + ro.pellenex.pelleNex.Tools.DateUtils.TransformDateToHex(until), "vehicleId", "101").contains("\"success\":1"));
        hugoSearch(hugo, "CJ-01");
        // Reset, then confirm; the row dialog reopens with a blank username, and the server's "y"
        // is null again.
        rowDialog(hugo, "CJ-01-ABC").findViewById(R.id.resetbutton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.validationusername).equals(" "));
        assertTrue(new JSONArray(server(false, "/Vehicle/GetCurrentHugoStatusList?", "filter", "CJ-01")).getJSONObject(0).isNull("y"));
    }

    @Test
    public void notificationHistoryFiltersStoredRowsByTypeAndText() {
        NotificationHistoryDAO dao = NotificationHistoryDAO.initializeInstance(app);
        // Seconds, the unit of the history dates.
        long now = System.currentTimeMillis() / 1000;
        dao.addNotificationHistory(new NotificationHistory(2, "CJ-01-ABC CONNECTED", now));
        dao.addNotificationHistory(new NotificationHistory(3, "CJ-11-TRK Jump=3", now));
        dao.addNotificationHistory(new NotificationHistory(3, "System status: Degraded", now));
        MainActivity main = openAdmin();
        View v = tab(main, 2, "NOTIFICATIONS");
        ListView list = v.findViewById(R.id.notifications);
        assertEquals(dao.getAllNotificationHistory().size(), list.getAdapter().getCount());
        // The list shows the newest row first.
        assertEquals("System status: Degraded", ((NotificationHistory) list.getAdapter().getItem(0)).getMessage());
        ((Spinner) v.findViewById(R.id.spinner)).setSelection(3);
        waitFor(() -> ((NotificationHistory) list.getAdapter().getItem(0)).getType() == 3
                && list.getAdapter().getCount() == dao.getAllNotificationHistory_by_Type(3).size());
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            assertEquals(3, ((NotificationHistory) list.getAdapter().getItem(i)).getType());
        TextView search = v.findViewById(R.id.searchtext);
        search.setText("CJ-01");
        // The search runs on the IME search action and matches the message text; no match leaves
        // the list empty.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("CJ-01-ABC CONNECTED", ((NotificationHistory) list.getAdapter().getItem(0)).getMessage());
        search.setText("no such alert");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(0, list.getAdapter().getCount());

        // the status tab's menu opens the same history as a screen of its own
        shadowOf(main).clickMenuItem(6);
        Intent open = nextStarted(main);
        assertEquals(NotificationHistoryActivity.class.getName(), open.getComponent().getClassName());
        Activity history = Robolectric.buildActivity(NotificationHistoryActivity.class, open).setup().get();
        ListView all = history.findViewById(R.id.notifications);
        assertEquals(dao.getAllNotificationHistory().size(), all.getAdapter().getCount());
        ((Spinner) history.findViewById(R.id.spinner)).setSelection(2);
        waitFor(() -> all.getAdapter().getCount() == dao.getAllNotificationHistory_by_Type(2).size());
        assertEquals("CJ-01-ABC CONNECTED", ((NotificationHistory) all.getAdapter().getItem(0)).getMessage());
    }

    @Test
    public void statusChangeWatchListAddsFromCarSearchAndRemovesOnLongPress() {
        // Turns on status change notifications before the tab is opened.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("statusnotification", true).commit();
        VehicleStatusDAO dao = VehicleStatusDAO.initializeInstance(app);
        clearWatchList(dao);
        MainActivity main = openAdmin();
        View v = tab(main, 3, "STAUS_CHANGE");
        v.findViewById(R.id.addbutton).performClick();
        // The add button starts CarSearchActivity; the search for "TRK" lists two cars, and
        // position 1 is CJ-11-TRK.
        Intent pick = nextStarted(main);
        CarSearchActivity search = Robolectric.buildActivity(CarSearchActivity.class, pick).setup().get();
        ((TextView) search.findViewById(R.id.searchtext)).setText("TRK");
        search.findViewById(R.id.search).performClick();
        ListView cars = search.findViewById(R.id.carlist);
        waitFor(() -> cars.getAdapter().getCount() == 2);
        cars.performItemClick(null, 1, 1);
        assertTrue(search.isFinishing());
        // Hands the picker's result back to MainActivity, which adds the car to the watch list.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        ListView watched = v.findViewById(R.id.vehiclestatuslist);
        assertEquals(1, watched.getAdapter().getCount());
        VehicleStatus truck = (VehicleStatus) watched.getAdapter().getItem(0);
        // kept with its status on the server: truck 202 is offline
        assertEquals(Arrays.asList(202, "CJ-11-TRK", 3), Arrays.asList(truck.getVehicleId(), truck.getLicensePlate(), truck.getStatus()));
        // A long press removes the entry from the list and from the DAO.
        watched.getOnItemLongClickListener().onItemLongClick(watched, null, 0, 0);
        assertEquals(0, watched.getAdapter().getCount());
        assertNull(dao.getVehicleStatusByVehicleId(202));

        // the same list from the HuGo tab's menu
        tab(main, 1, "HUGO");
        // Menu item 3 from the HuGo tab opens VehicleStatusActivity.
        shadowOf(main).clickMenuItem(3);
        Activity status = Robolectric.buildActivity(VehicleStatusActivity.class, nextStarted(main)).setup().get();
        status.findViewById(R.id.addbutton).performClick();
        assertEquals(View.VISIBLE, status.findViewById(R.id.vehiclelistlayout).getVisibility());
        status.findViewById(R.id.search).performClick();
        // Searching with empty text only shows a toast.
        assertEquals("Can't search without text!", ShadowToast.getTextOfLatestToast());
        ((TextView) status.findViewById(R.id.searchtext)).setText("CJ-0");
        status.findViewById(R.id.search).performClick();
        ListView found = status.findViewById(R.id.carlist);
        waitFor(() -> found.getAdapter().getCount() == 2);
        // Position 0 of the "CJ-0" results is CJ-01-ABC, vehicle 101; picking it adds the car to
        // the list and the DAO.
        found.performItemClick(null, 0, 0);
        ListView list = status.findViewById(R.id.vehiclestatuslist);
        assertEquals("CJ-01-ABC", ((VehicleStatus) list.getAdapter().getItem(0)).getLicensePlate());
        assertNotNull(dao.getVehicleStatusByVehicleId(101));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(0, list.getAdapter().getCount());
    }
}
