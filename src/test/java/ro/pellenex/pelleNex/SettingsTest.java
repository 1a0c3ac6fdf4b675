/*
 * Drives the app's settings screens with Robolectric against the stub fleet server that ServerTest
 * starts and points the app at, and checks what each tap leaves behind: alarms in the shadow
 * AlarmManager, values kept by Preferences, the app's server link, and state read back from the
 * server over HTTP. Helpers find a preference's row by key in a PreferenceActivity's ListView,
 * click it, then run the main looper so that dialogs and listeners have run before the next
 * assertion. Screens the app starts are taken from the shadow's started-activity queue and built
 * by hand. Steps that end in the app's System.exit run inside untilExit.
 */
package ro.pellenex.pelleNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ro.pellenex.pelleNex.Activity.LicensesActivity;
import ro.pellenex.pelleNex.Activity.Login;
import ro.pellenex.pelleNex.Activity.MainActivity;
import ro.pellenex.pelleNex.Dialog.Confirm;
import ro.pellenex.pelleNex.Settings.CustomServer;
import ro.pellenex.pelleNex.Settings.Settings;
import ro.pellenex.pelleNex.Settings.StatusPreference;
import ro.pellenex.pelleNex.Settings.UserSettings;
import ro.pellenex.pelleNex.Settings.WorkerPreference;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.notification.Alarm;
import ro.pellenex.pelleNex.notification.StatusService;
import ro.pellenex.pelleNex.notification.UserNotificationService;
import ro.pellenex.pelleNex.types.Status;

/** J3 server choice, J4 log off and language, J24 admin settings, J25 user settings, J26 after boot. */
public class SettingsTest extends ServerTest {

    /**
     * Kept so that tests can pause and resume Settings around the CustomServer screen it starts,
     * as the real lifecycle would.
     */
    private ActivityController<Settings> settings;

    /** Admin signs in and opens Settings from the drawer; its layout comes after the worker list. */
    private Settings adminSettings() {
        MainActivity main = signIn("admin", "admin123");
        main.findViewById(R.id.menu_settings).performClick();
        // nextStarted waits for the intent the drawer click queued; setup runs create, start and
        // resume.
        settings = Robolectric.buildActivity(Settings.class, nextStarted(main)).setup();
        Settings s = settings.get();
        // Waiting for this row waits for the whole layout, which is only built once the worker
        // list is in.
        waitFor(() -> s.findPreference("version") != null);
        return s;
    }

    private static <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        // Fails at once when the app started another screen than the test expects, instead of
        // building the wrong activity.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The list position of a preference's row. */
    private static int position(PreferenceActivity a, String key) {
        ListView list = a.getListView();
        // Each adapter item is cast to Preference and matched by key, so a key that the screen
        // currently hides ends in the AssertionError below.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
                return i;
        throw new AssertionError("no row " + key);
    }

    /** The bound row of a preference, as the screen's list shows it. */
    private static View row(PreferenceActivity a, String key) {
        ListView list = a.getListView();
        // Binds a fresh row through the adapter with no view to reuse, so it works even when the
        // list has not laid the row out.
        return list.getAdapter().getView(position(a, key), null, list);
    }

    private static void tap(PreferenceActivity a, String key) {
        int i = position(a, key);
        // The click goes through the list's item click listener, which PreferenceActivity hands to
        // the preference; the position doubles as the id.
        a.getListView().performItemClick(row(a, key), i, i);
        idle();
    }

    /** Picks an entry of the list dialog the last tap opened. */
    private static void choose(int index) {
        // Indexes are zero-based: after tapping frequency, choose(1) picks the entry that arms a
        // 60000 ms status alarm.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    private static void type(PreferenceActivity a, String key, String text) {
        tap(a, key);
        // tap has opened the preference's dialog; the text goes into its EditText and the positive
        // button saves it and fires the change listeners.
        EditTextPreference p = (EditTextPreference) a.findPreference(key);
        p.getEditText().setText(text);
        ((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        // Runs only what is queued on the main looper; work on background threads needs waitFor or
        // settle instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Repeat interval of the alarm that starts the service; -1 when none is set. */
    private long alarmEvery(Class<?> service) {
        // Matches alarms by the component of the PendingIntent's saved intent and returns the
        // first match's repeat interval, e.g. 60000 for one-minute status checks.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(service.getName()))
                return a.interval;
        return -1;
    }

    /** Whether the activity (or another, before it) started this screen since the last look. */
    private static boolean started(android.app.Activity a, Class<?> screen) {
        // Each call consumes an intent from the queue, so intents looked at here are gone
        // afterwards; a match returns at once and leaves later intents queued.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
                return true;
        return false;
    }

    private JSONObject serverWorker(String name) throws Exception {
        // Asks the stub server itself, through the app's HttpRequests, so the test sees what the
        // server stored rather than what the screen shows; only the first worker in the reply is
        // used.
        return new JSONArray(HttpRequests.getData(app, app.link + "/ControlPanel/GetWorkerStatusList?",
                Collections.singletonList(new BasicNameValuePair("workerNames", name)))).getJSONObject(0);
    }

    @Test
    public void adminSettingsArmAlarmsPickSoundsAndKeepThresholds() throws Exception {
        Settings s = adminSettings();
        assertEquals("1.0", s.findPreference("version").getSummary());
        assertNull("frequency Off hides the alert settings", s.findPreference("notificationsettings"));
        // Frequency entry 1 arms the StatusService alarm every minute and brings back the
        // notificationsettings group.
        tap(s, "frequency");
        choose(1);
        assertEquals(60000, alarmEvery(StatusService.class));
        assertNotNull(s.findPreference("notificationsettings"));

        // Ticking event notifications arms a five-minute alarm before any frequency is chosen;
        // entry 1 then changes it to 120000 ms.
        tap(s, "eventNotificationCheck");
        assertEquals(300000, alarmEvery(UserNotificationService.class));
        tap(s, "event_notification_frequency");
        choose(1);
        assertEquals(120000, alarmEvery(UserNotificationService.class));
        assertEquals("2 minutes", s.findPreference("event_notification_frequency").getSummary());

        // Thresholds are typed as text but stored and read back as ints, and the summary shows the
        // typed value.
        type(s, "gpstreshold", "75");
        type(s, "jumptreshold", "3");
        Preferences p = new Preferences(app);
        assertEquals(75, p.getGPSTreshold());
        assertEquals(3, p.getJumpTreshold());
        assertEquals("75", s.findPreference("gpstreshold").getSummary());

        // The chooser starts at /mnt/sdcard/: go up to / and down to the file.
        File wav = new File(Files.createTempDirectory("sounds").toFile(), "solved.wav");
        // deleteOnExit removes entries in reverse order of registration, so the file goes before
        // its directory and the directory is empty when deleted.
        wav.getParentFile().deleteOnExit();
        wav.deleteOnExit();
        assertTrue(wav.createNewFile());
        tap(s, "solvedSound");
        // The file chooser's dialog content is a ListView of entry names.
        ListView files = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Climbs until no ".." entry remains, i.e. the filesystem root.
        while (pick(files, ".."))
            idle();
        // A path such as /tmp/sounds1/solved.wav gives tmp, sounds1, solved.wav; directories are
        // listed with a trailing slash, so that form is tried before the plain file name.
        for (String part : wav.getAbsolutePath().substring(1).split("/"))
            assertTrue(part, pick(files, part + "/") || pick(files, part));
        assertEquals(wav.getAbsolutePath(), p.getSolvedSound());
        assertEquals(wav.getAbsolutePath(), s.findPreference("solvedSound").getSummary());

        tap(s, "licenses");
        LicensesActivity licenses = open(LicensesActivity.class, nextStarted(s));
        assertEquals("file:///android_asset/licenses.html",
                shadowOf((WebView) licenses.findViewById(R.id.web_view)).getLastLoadedUrl());

        // A second tap unticks event notifications and cancels their alarm; frequency entry 0
        // cancels the status alarm and hides the group again.
        tap(s, "eventNotificationCheck");
        assertEquals(-1, alarmEvery(UserNotificationService.class));
        tap(s, "frequency");
        choose(0);
        assertEquals(-1, alarmEvery(StatusService.class));
        assertNull(s.findPreference("notificationsettings"));
    }

    private static boolean pick(ListView list, String name) {
        // Items must equal the name exactly; the result is performItemClick's, true only when a
        // listener took the click, and false when the name is not listed.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(list.getAdapter().getItem(i)))
                return list.performItemClick(null, i, i);
        return false;
    }

    @Test
    public void statusThresholdsAndServerWorkers() throws Exception {
        Settings s = adminSettings();
        // As in the first test, a frequency other than Off is chosen before the status rows are
        // used.
        tap(s, "frequency");
        choose(1);
        // Ticking a status that has no thresholds yet opens its screen.
        row(s, "Moving").findViewById(R.id.cb).performClick();
        StatusPreference status = open(StatusPreference.class, nextStarted(s));
        // Entry 3 of the recent-time list is 300000 ms, as asserted below once back has closed the
        // screen.
        type(status, "Movingcount", "2");
        tap(status, "Movingtimemin");
        choose(3);
        status.onBackPressed();
        // Moving is expected first in both the stored statuses and the ticked notifications.
        Status moving = new Preferences(app).getStatuses().get(0);
        assertEquals("Moving", new Preferences(app).getNotifications().get(0));
        assertEquals(2, moving.getVehicle());
        assertEquals(300000, moving.getRecenttimeDouble(), 0);

        // The row's clickable area opens the worker's own screen; on the server the worker is
        // TrackRegeneratorWorker.
        row(s, "trackRegenerator").findViewById(R.id.clickable).performClick();
        WorkerPreference worker = open(WorkerPreference.class, nextStarted(s));
        Preference state = worker.findPreference("status"), interval = worker.findPreference("interval");
        // State and interval come from the server in the background, so the summary is waited for,
        // not read at once.
        waitFor(() -> app.getString(R.string.started).equals(state.getSummary()));
        // Intervals show as hh:mm:ss: 00:01:00 is 60000 ms.
        assertEquals("00:01:00", interval.getSummary());
        tap(worker, "stop");
        waitFor(() -> app.getString(R.string.stopped).equals(state.getSummary()));
        assertTrue(worker.findPreference("start").isEnabled());
        // The server's StatusId for the worker is compared with the value its stub reports after a
        // stop, and again after the start below.
        assertEquals(50, serverWorker("TrackRegeneratorWorker").getInt("StatusId"));

        type(worker, "setinterval", "00:02:00");
        waitFor(() -> "00:02:00".equals(interval.getSummary()));
        // 00:02:00 reaches the server as 120000 ms.
        assertEquals(120000, serverWorker("TrackRegeneratorWorker").getLong("Interval"));
        type(worker, "setinterval", "0"); // the server refuses an interval under a second
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("00:02:00", interval.getSummary());
        assertEquals(120000, serverWorker("TrackRegeneratorWorker").getLong("Interval"));

        // Hours are not wrapped at a day: 61:00:00 is shown as typed.
        type(worker, "setinterval", "61:00:00");
        waitFor(() -> "61:00:00".equals(interval.getSummary()));

        // Max lateness is kept on the device: 00:10:00 is stored as 600000 ms in the worker's late
        // field.
        type(worker, "maxlate", "00:10:00");
        assertEquals(600000, new Preferences(app).getWorker("TrackRegeneratorWorker").late);

        // The stub server is shared by every test in this JVM, so the worker is left started with
        // a one-minute interval, as this test found it.
        tap(worker, "start");
        waitFor(() -> app.getString(R.string.started).equals(state.getSummary()));
        type(worker, "setinterval", "00:01:00");
        waitFor(() -> "00:01:00".equals(interval.getSummary()));
        assertEquals(20, serverWorker("TrackRegeneratorWorker").getInt("StatusId"));
    }

    @Test
    public void customServerIsProbedThenUsedForTheNextLogin() {
        Settings s = adminSettings();
        // Entry 0 is a listed server: the link switches and Login is started for a fresh sign-in
        // there.
        tap(s, "serversource");
        choose(0);
        assertEquals("https://clients.fleet-one.example", app.link);
        assertEquals(Login.class.getName(), nextStarted(s).getComponent().getClassName());

        tap(s, "serversource");
        // Entry 2 is the custom server, which opens its own screen instead.
        choose(2);
        Intent custom = nextStarted(s);
        assertFalse("Login is not started over it", started(s, Login.class));
        // Settings is paused while CustomServer is in front, so its resume later runs what it does
        // on return.
        settings.pause();
        CustomServer c = open(CustomServer.class, custom);
        EditText url = c.findViewById(R.id.customservertext);
        // The field starts with only a scheme; OK with that text probes nothing and shows no
        // toast.
        assertEquals("http://", url.getText().toString());
        c.findViewById(R.id.ok).performClick(); // nothing typed: nothing probed
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        // A path on the stub server that does not answer as an app server fails the probe, and no
        // custom server is saved.
        url.setText("http://127.0.0.1:" + server.port() + "/nothing");
        c.findViewById(R.id.ok).performClick();
        waitFor(() -> "Invalid url!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", new Preferences(app).getCustomServer());

        // The accepted address is kept as typed, localhost and all, not replaced by the address
        // the server was started on.
        String typed = "http://localhost:" + server.port();
        url.setText(typed);
        c.findViewById(R.id.ok).performClick();
        waitFor(c::isFinishing);
        assertEquals(typed, app.link);
        // On resume after a server switch, Settings finishes itself.
        settings.resume();
        assertTrue(s.isFinishing());

        // The next sign-in keeps the custom link, and the driver account is not an admin.
        signIn("driver", "driver123");
        assertEquals(typed, app.link);
        assertFalse(app.getCurrentUser().getAdmin());
    }

    @Test
    public void cancelOnTheCustomServerKeepsTheServerInUse() {
        Settings s = adminSettings();
        String inUse = app.link; // saved as the server setting at sign-in, not a listed server
        tap(s, "serversource");
        choose(2);
        Intent custom = nextStarted(s);
        // Cancel closes CustomServer only: Settings stays open and both the link and the stored
        // server source are unchanged.
        settings.pause();
        open(CustomServer.class, custom).findViewById(R.id.scancel).performClick();
        settings.resume();
        assertFalse(s.isFinishing());
        assertEquals(inUse, app.link);
        assertEquals(inUse, new Preferences(app).getServerSource());
    }

    @Test
    public void exitFromTheMenuLogsOffOnTheServer() throws Exception {
        MainActivity main = signIn("admin", "admin123");
        // Arms a one-minute status alarm so that logging off can be seen to cancel it.
        new Alarm(main).setAlarm(60000);
        // Reads the private static cookieManager of HttpRequests by reflection and joins its
        // cookies into a Cookie header, so the session can be replayed after exit.
        Field cookies = HttpRequests.class.getDeclaredField("cookieManager");
        cookies.setAccessible(true);
        String session = TextUtils.join(";", ((CookieManager) cookies.get(null)).getCookieStore().getCookies());

        main.findViewById(R.id.menu_vehicles).performClick();
        idle();
        // The tab click relies on the RealTabHost shadow from ServerTest; menu item 5 is then used
        // with this fourth tab showing.
        View vehicles = main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
        ((android.widget.TabHost) vehicles.findViewById(R.id.tab_host)).getTabWidget().getChildTabViewAt(3).performClick();
        idle();
        // Answers No first, then Yes; each round starts Confirm through menu item 5.
        for (int answer : new int[]{R.id.confirm_no, R.id.confirm_yes}) {
            assertTrue(shadowOf(main).clickMenuItem(5));
            Intent ask = nextStarted(main);
            Confirm confirm = open(Confirm.class, ask);
            assertEquals(app.getString(R.string.exitconfirm), ((TextView) confirm.findViewById(R.id.confirm_text)).getText());
            if (answer == R.id.confirm_yes)
                assertEquals("No kept the session", 60000, alarmEvery(StatusService.class));
            confirm.findViewById(answer).performClick();
            // Robolectric does not pass the result back by itself, so Confirm's result code is
            // delivered to MainActivity by hand.
            shadowOf(main).receiveResult(ask, shadowOf(confirm).getResultCode(), null);
            idle();
        }
        waitFor(main::isFinishing);
        assertEquals(-1, alarmEvery(StatusService.class));
        // Redirects are not followed, so a 302 from the old session shows up as the response code.
        HttpURLConnection old = (HttpURLConnection) new URL(app.link + "/mobile/rights").openConnection();
        old.setInstanceFollowRedirects(false);
        old.setRequestProperty("Cookie", session);
        assertEquals("the server dropped the session", 302, old.getResponseCode());
    }

    @Test
    public void drawerLogOutAndDoubleBackReturnToLogin() {
        MainActivity main = signIn("admin", "admin123");
        // logOut ends in System.exit, which untilExit refuses; Login has been started and the
        // current user is no longer admin.
        untilExit(() -> main.logOut(null));
        assertEquals(Login.class.getName(), nextStarted(main).getComponent().getClassName());
        assertFalse(app.getCurrentUser().getAdmin());

        MainActivity again = signIn("admin", "admin123");
        again.onBackPressed();
        assertEquals(app.getString(R.string.click_back), ShadowToast.getTextOfLatestToast());
        // Running the looper 600 ms forward lets the first back press lapse.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        again.onBackPressed(); // too late for a double back: only the hint again
        assertFalse(started(again, Login.class));
        // This press follows the previous one with no looper time between them, so it counts as
        // the double back and exits.
        untilExit(again::onBackPressed);
        assertEquals(Login.class.getName(), nextStarted(again).getComponent().getClassName());
        assertFalse(app.getCurrentUser().getAdmin());
    }

    @Test
    public void languageChangeSignsInAgainInTheChosenLanguage() {
        // kept by the Login screen at the first sign-in; the new sign-in uses it
        app.getSharedPreferences("PrivateUserInfo", 0).edit().putString("Username", "admin").putString("Password", "admin123").commit();
        Settings s = adminSettings();
        tap(s, "language");
        untilExit(() -> {
            choose(2); // Magyar
            // Never true: the looper keeps running until the app's exit is refused, which ends the
            // block; if no exit comes, waitFor times out and the test fails.
            waitFor(() -> false);
        });
        assertEquals(2, new Preferences(app).getLanguage());
        Intent intent = nextStarted(s);
        // The default true means a missing extra fails here as well.
        assertFalse(intent.getBooleanExtra("canAutoLogin", true));
        Login login = open(Login.class, intent);
        // Entry 2 chosen above is Hungarian, so Login comes up with the hu locale and its
        // translated label.
        assertEquals("hu", login.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Jelszó mentése", ((TextView) login.findViewById(R.id.pvsave)).getText().toString());
        // The server got the culture from the app's new session.
        waitFor(() -> HttpRequests.getData(app, app.link + "/Account/login?", null).contains("(hu-HU)"));
    }

    @Test
    public void userSettingsShapeCarRowsAndEventAlarm() throws Exception {
        MainActivity main = signIn("driver", "driver123");
        main.findViewById(R.id.menu_settings).performClick();
        // A driver's settings entry opens UserSettings, not the admin Settings.
        UserSettings user = open(UserSettings.class, nextStarted(main));
        assertEquals("1.0", ((TextView) user.findViewById(R.id.version_number_text)).getText());
        View frequency = user.findViewById(R.id.frequency);
        // The frequency row stays hidden until event notifications are on, which arms the
        // five-minute alarm.
        assertEquals(View.GONE, frequency.getVisibility());
        user.findViewById(R.id.event_switch).performClick();
        assertEquals(View.VISIBLE, frequency.getVisibility());
        assertEquals(300000, alarmEvery(UserNotificationService.class));
        frequency.performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(120000, alarmEvery(UserNotificationService.class));
        assertEquals("2 minutes", ((TextView) user.findViewById(R.id.frequency_text)).getText());

        // Toggles the location and map-button options; their effect is checked on the car row
        // below.
        user.findViewById(R.id.location_checkbox).performClick();
        user.findViewById(R.id.map_button_checkbox).performClick();
        user.licensesClick(null);
        assertEquals(LicensesActivity.class.getName(), nextStarted(user).getComponent().getClassName());
        user.findViewById(R.id.back_layout).performClick();
        // The back layout finishes UserSettings.
        assertTrue(user.isFinishing());

        View all = main.findViewById(R.id.all_car_tab);
        // The tab's search field is waited for because the content appears only after loading.
        waitFor(() -> all.findViewById(R.id.searchtext) != null);
        ((TextView) all.findViewById(R.id.searchtext)).setText("car");
        all.findViewById(R.id.search).performClick();
        ListView list = all.findViewById(R.id.carlist);
        // The single matching row fills its location text after a later request, so the wait
        // covers that too.
        waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1
                && ((TextView) list.getChildAt(0).findViewById(R.id.location_text)).length() > 0);
        View car = list.getChildAt(0);
        assertEquals("CJ-01-ABC", ((TextView) car.findViewById(R.id.number)).getText().toString());
        assertEquals(View.VISIBLE, car.findViewById(R.id.location_time_container).getVisibility());
        // The expected location is the sl field the server gives for vehicle 101.
        String location = new JSONArray(HttpRequests.getData(app, app.link + "/Live/GetVehicleStatusList?",
                Collections.singletonList(new BasicNameValuePair("vehicleIdList", "101")))).getJSONObject(0).getString("sl");
        assertEquals(location, ((TextView) car.findViewById(R.id.location_text)).getText().toString());
        assertEquals(View.GONE, car.findViewById(R.id.map).getVisibility());
        assertEquals(View.VISIBLE, car.findViewById(R.id.share).getVisibility());
        assertEquals(View.GONE, car.findViewById(R.id.last_data_container).getVisibility());

        main.findViewById(R.id.menu_settings).performClick();
        UserSettings again = open(UserSettings.class, nextStarted(main));
        // The switch is still on from the first visit, so this click turns it off and cancels the
        // alarm.
        again.findViewById(R.id.event_switch).performClick();
        assertEquals(-1, alarmEvery(UserNotificationService.class));
        again.languageClick(null);
        // Item 3 of the language list signs in again in Romanian, which ends in exit like the
        // admin screen.
        untilExit(() -> ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3));
        Login login = open(Login.class, nextStarted(again));
        assertEquals("ro", login.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Salvează parola", ((TextView) login.findViewById(R.id.pvsave)).getText().toString());
    }

    @Test
    public void bootReArmsTheAlarmsTheSettingsKept() {
        Preferences p = new Preferences(app);
        // The status frequency is kept as milliseconds in a string; event frequency index 0 means
        // 60000 ms.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("frequency", "120000").commit();
        p.setEventNotificationEnabled(true);
        p.setEventNotificationFrequencyIndex(0);
        // The boot broadcast re-arms alarms only from what the settings store.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(120000, alarmEvery(StatusService.class));
        assertEquals(60000, alarmEvery(UserNotificationService.class));

        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Clears every alarm so that the second boot starts from none; otherwise the first round's
        // alarms would still be found.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
            alarms.cancel(a.operation);
        // With frequency 0 and event notifications off, a boot arms nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("frequency", "0").commit();
        p.setEventNotificationEnabled(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(-1, alarmEvery(StatusService.class));
        assertEquals(-1, alarmEvery(UserNotificationService.class));
    }
}
