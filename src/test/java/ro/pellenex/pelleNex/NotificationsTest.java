/*
 * Drives the notifications screen of the app signed in through ServerTest and checks what it shows
 * against the same server queries, made directly with HttpRequests in the app's session. The
 * events and calendar tabs are reached through open, tab and calendarTab. These wait until the
 * fragment has a view and NotificationFragment's static progress dialog is hidden. Filter changes
 * that start a request are applied with clickAndWait, so lists are read only after the reload. The
 * subscription tests tick cars in EventVehicleSettings, run UserNotificationService by hand, and
 * check the notification with id 12 and the stored last event id.
 */
package ro.pellenex.pelleNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ro.pellenex.pelleNex.Activity.CarSearchActivity;
import ro.pellenex.pelleNex.Activity.EventVehicleSettings;
import ro.pellenex.pelleNex.Activity.MainActivity;
import ro.pellenex.pelleNex.Database.DAO.EventVehicleDAO;
import ro.pellenex.pelleNex.Database.DAO.VehicleNotificationDAO;
import ro.pellenex.pelleNex.Database.Types.EventVehicle;
import ro.pellenex.pelleNex.Fragments.NotificationFragment;
import ro.pellenex.pelleNex.Settings.UserSettings;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.notification.UserNotificationService;
import ro.pellenex.pelleNex.types.Car;

/** J15 events, J16 calendar, J17 event subscriptions and event notifications (the notifications screen). */
public class NotificationsTest extends ServerTest {

    /**
     * Pipe-separated lists sent as eventStatuses and eventTypes; the full lists match an
     * unfiltered screen, and a filter is expected as the list minus the unticked entries, e.g.
     * unticking status 10 gives "20|30|40".
     */
    private static final String STATUSES = "10|20|30|40", TYPES = "1|2|3|4|5|6|7|8";

    /** Signs in and opens the notifications screen from the drawer. */
    private MainActivity open(String user, String password) {
        MainActivity main = signIn(user, password);
        // The click only starts the fragment, so callers must go through tab before reading any of
        // its views.
        main.findViewById(R.id.menu_notification).performClick();
        return main;
    }

    /** The tab's view once the screen's requests are answered. */
    private static View tab(MainActivity main, String tag) {
        // A one-element array lets the lambda hand back the fragment it found, since locals
        // captured by a lambda must be effectively final.
        Fragment[] f = new Fragment[1];
        // Waits for three things in order: a fragment under the tag, its created view, and the
        // shared progress dialog hidden; reading the adapter earlier would see the list before the
        // screen's requests are answered.
        waitFor(() -> (f[0] = main.getSupportFragmentManager().findFragmentByTag(tag)) != null && f[0].getView() != null
                && !NotificationFragment.progressDialog.isShowing());
        return f[0].getView();
    }

    private static View calendarTab(MainActivity main) {
        // The events tab is loaded first so the TabHost exists before switching.
        tab(main, "EVENTS");
        // A tap on the tab calls setCurrentTab (Robolectric's TabHost keeps no tab views).
        ((TabHost) main.findViewById(R.id.tab_host)).setCurrentTab(1);
        // Waits again because switching to the calendar tab loads its own fragment and requests.
        return tab(main, "CALENDAR");
    }

    /** Clicks a view and waits until the request it started is answered. */
    private static void clickAndWait(View v) {
        v.performClick();
        // The condition already holds if the click started no request.
        waitFor(() -> !NotificationFragment.progressDialog.isShowing());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String typeName(int type) {
        // Looks up the string resource named event_type_<type> by name, e.g. type 4 reads
        // event_type_4; an unknown name gives identifier 0, and getString then throws.
        return app.getString(app.getResources().getIdentifier("event_type_" + type, "string", app.getPackageName()));
    }

    /** The server's events of one day (0 today, 1 yesterday) for the filter, asked in the app's session. */
    private JSONArray grid(int daysBack, String statuses, String types, int vehicleId, int clientId, String fromId) throws Exception {
        // Local midnight of the asked day: the time fields are zeroed, then daysBack days are
        // taken off.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, -daysBack);
        SimpleDateFormat utc = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        // Formats in UTC, so local midnight is sent as its UTC instant, e.g. in a UTC+2 zone it
        // goes out as 22:00:00 of the previous day.
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String from = utc.format(day.getTime());
        // One day on and one minute back gives 23:59 of the same local day, the inclusive end of
        // the range.
        day.add(Calendar.DAY_OF_MONTH, 1);
        day.add(Calendar.MINUTE, -1);
        // Tests pass "0" as fromEventId for a whole day; assertNotifies passes the stored last
        // event id instead.
        List<NameValuePair> p = new ArrayList<>(Arrays.asList(new BasicNameValuePair("fromDate", from),
                new BasicNameValuePair("toDate", utc.format(day.getTime())), new BasicNameValuePair("vehicleId", "" + vehicleId),
                new BasicNameValuePair("eventStatuses", statuses), new BasicNameValuePair("eventTypes", types),
                new BasicNameValuePair("clientId", "" + clientId), new BasicNameValuePair("fromEventId", fromId)));
        // Goes through the app's link and HttpRequests so the query carries the same session as
        // the screen.
        return new JSONArray(HttpRequests.getData(app, app.link + "/Event/GetGridData?", p));
    }

    /** The list shows the server's events, newest first. */
    private void assertEvents(ListView list, JSONArray server) throws Exception {
        // Counts are compared first so a missing or extra row fails before rows are matched.
        assertEquals(server.length(), list.getAdapter().getCount());
        for (int i = 0; i < server.length(); i++) {
            // Reads the server array from its end: list row i matches server entry length-1-i, so
            // with 3 events the top row is the server's last one.
            JSONObject e = server.getJSONObject(server.length() - 1 - i);
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(e.getString("VehicleLicensePlate"), text(row, R.id.number));
            assertEquals(typeName(e.getInt("EventTypeId")), text(row, R.id.name));
            // The value is compared as Java's text of the double, e.g. 12 must show as "12.0".
            assertEquals(e.getDouble("NumericValue") + "", text(row, R.id.value_text));
        }
    }

    /** The server's vehicle reminders (clientId -1: all). */
    private JSONArray reminders(int clientId) throws Exception {
        List<NameValuePair> p = Arrays.asList(new BasicNameValuePair("entityType", "1"), new BasicNameValuePair("clientId", "" + clientId));
        // The reply's Items array holds the reminders, read with short keys such as lp for the
        // plate and n for the name.
        return new JSONObject(HttpRequests.POST(app, app.link + "/Vehicle/NotificationListJs", p)).getJSONArray("Items");
    }

    /** The calendar shows the server's reminders that pass the filter, in the server's order. */
    private static void assertReminders(ListView list, JSONArray server, Predicate<JSONObject> keep) throws Exception {
        // The expected rows keep the server's order, with the predicate applied as the screen's
        // filter would be.
        List<JSONObject> expected = new ArrayList<>();
        for (int i = 0; i < server.length(); i++)
            if (keep.test(server.getJSONObject(i)))
                expected.add(server.getJSONObject(i));
        // An empty expected set would pass trivially against an empty list, so at least one
        // reminder must survive the filter.
        assertFalse(expected.isEmpty());
        assertEquals(expected.size(), list.getAdapter().getCount());
        for (int i = 0; i < expected.size(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected.get(i).getString("lp"), text(row, R.id.number));
            assertEquals(expected.get(i).getString("n"), text(row, R.id.name));
        }
    }

    /** Picks the car in the car search that the filter's car field opened, and hands the result back. */
    private void pickCar(MainActivity main, String plate) {
        // nextStarted gives the intent the car field started, which is then built into a separate
        // CarSearchActivity.
        Intent search = nextStarted(main);
        CarSearchActivity activity = Robolectric.buildActivity(CarSearchActivity.class, search).setup().get();
        ListView cars = activity.findViewById(R.id.carlist);
        // For admins the search button is clicked to fill the car list; for other users the list
        // is waited for as it is.
        if (app.getCurrentUser().getAdmin())
            activity.findViewById(R.id.search).performClick();
        waitFor(() -> cars.getAdapter() != null && cars.getAdapter().getCount() > 0);
        // Clicks every row whose plate matches; if no row matches, nothing is clicked.
        for (int i = 0; i < cars.getAdapter().getCount(); i++)
            if (((Car) cars.getAdapter().getItem(i)).getNumber().equals(plate))
                cars.performItemClick(null, i, i);
        // The car search's result is handed to main by hand, because the two activities are built
        // separately.
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
    }

    @Test
    public void eventsTabShowsTheServersEventsForDayStatusesAndCar() throws Exception {
        // The driver's default view is today's events with every status and type, queried with
        // -1000 as vehicle and client.
        MainActivity main = open("driver", "driver123");
        View events = tab(main, "EVENTS");
        ListView list = events.findViewById(R.id.events_list);
        assertEvents(list, grid(0, STATUSES, TYPES, -1000, -1000, "0"));

        events.findViewById(R.id.filter_button).performClick();
        events.findViewById(R.id.datelayout).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Clicking status 10 unticks it, so the expected statuses become "20|30|40".
        events.findViewById(R.id.event_status_10).performClick();
        events.findViewById(R.id.car_filter).performClick();
        pickCar(main, "CJ-10-TRK");
        clickAndWait(events.findViewById(R.id.done_button));

        // 201 is the vehicle id the expected query uses for the picked CJ-10-TRK.
        JSONArray expected = grid(1, "20|30|40", TYPES, 201, -1000, "0");
        // Requires events so the comparison cannot pass on two empty lists.
        assertTrue(expected.length() > 0);
        assertEvents(list, expected);
    }

    @Test
    public void adminChoosesClientOrCarBeforeEventsLoadAndShowAllDropsThem() throws Exception {
        // Stores a day choice of 1, matching the daysBack 1 queries below.
        new Preferences(app).setNotificationDayNumber(1);
        MainActivity main = open("admin", "admin123");
        View events = tab(main, "EVENTS");
        ListView list = events.findViewById(R.id.events_list);
        // For an admin the list stays empty until a client or car is chosen.
        assertEquals(0, list.getAdapter().getCount());

        events.findViewById(R.id.filter_button).performClick();
        events.findViewById(R.id.done_button).performClick();
        // Done with neither a client nor a car chosen shows select_client_or_car and leaves the
        // list empty.
        assertEquals(app.getString(R.string.select_client_or_car), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0, list.getAdapter().getCount());

        AutoCompleteTextView clients = events.findViewById(R.id.client_selector);
        clients.setText("East Services");
        // setText alone does not pick a suggestion, so the item listener is called for position 0;
        // the expected query then uses client id 2.
        clients.getOnItemClickListener().onItemClick(null, null, 0, 0);
        clickAndWait(events.findViewById(R.id.done_button));
        JSONArray east = grid(1, STATUSES, TYPES, -1000, 2, "0");
        assertTrue(east.length() > 0);
        assertEvents(list, east);

        events.findViewById(R.id.filter_button).performClick();
        // Show all drops the client choice: the expected query goes back to -1000 and must hold
        // more events than the client's alone.
        clickAndWait(events.findViewById(R.id.show_all_button));
        JSONArray all = grid(1, STATUSES, TYPES, -1000, -1000, "0");
        assertTrue(all.length() > east.length());
        assertEvents(list, all);
    }

    @Test
    public void calendarReloadFetchesTheServersRemindersAndARowShowsItsDetails() throws Exception {
        // A fixed old last-update time makes the title show a known past day in dd/MM/yyyy.
        Calendar old = Calendar.getInstance();
        old.set(2020, Calendar.JANUARY, 15, 12, 0);
        new Preferences(app).setVehicleNotificationLastUpdate(old.getTimeInMillis());
        // Emptying the local reminder table keeps the list empty until the reload.
        VehicleNotificationDAO.initializeInstance(app).deleteAllVehicleNotification();
        MainActivity main = open("driver", "driver123");
        View calendar = calendarTab(main);
        TextView title = main.findViewById(R.id.vehicle_text);
        // The title is the lastupdate text followed directly by the day, with no separator.
        assertEquals(app.getString(R.string.lastupdate) + "15/01/2020", title.getText().toString());
        ListView list = calendar.findViewById(R.id.vehicle_notification_list);
        assertEquals(0, list.getAdapter().getCount());

        // The reload fetches the reminders of every client, compared with reminders(-1).
        clickAndWait(main.findViewById(R.id.reload_layout));
        JSONArray server = reminders(-1);
        assertReminders(list, server, n -> true);
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
        // The expected day is that of ten minutes (600000 ms) before now, so just after midnight
        // it is the previous day.
        assertEquals(app.getString(R.string.lastupdate) + day.format(System.currentTimeMillis() - 600000), title.getText().toString());

        int km = 0;
        // Takes the first reminder with d true; getJSONObject throws once the index passes the
        // end, so the server must have one.
        while (!server.getJSONObject(km).getBoolean("d"))
            km++;
        JSONObject n = server.getJSONObject(km);
        list.performItemClick(null, km, km);
        View details = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals(n.getString("n"), text(details, R.id.name));
        // s and e are read as UTC wall times by gmt and shown in the default zone as dd/MM/yyyy.
        assertEquals(day.format(gmt(n.getString("s"))), text(details, R.id.start_date));
        assertEquals(day.format(gmt(n.getString("e"))), text(details, R.id.due_date));
        // The notice text is ws followed directly by the days string.
        assertEquals(n.getInt("ws") + app.getString(R.string.days), text(details, R.id.notice_days));
        assertEquals("" + n.getInt("wd"), text(details, R.id.warn_km));
        assertEquals("" + n.getInt("ds"), text(details, R.id.distance_since_start));
    }

    /**
     * Reads an ISO date-time without an offset as a UTC wall time and returns epoch milliseconds;
     * text carrying an offset or zone fails to parse.
     */
    private static long gmt(String s) {
        return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    @Test
    public void calendarFiltersSelectRemindersByStateStatusTextCarAndClient() throws Exception {
        // Unlike the events tab, the admin's calendar lists every reminder before any choice.
        MainActivity main = open("admin", "admin123");
        View calendar = calendarTab(main);
        ListView list = calendar.findViewById(R.id.vehicle_notification_list);
        JSONArray all = reminders(-1);
        assertReminders(list, all, n -> true);

        calendar.findViewById(R.id.filter_button).performClick();
        calendar.findViewById(R.id.expired_state).performClick();
        // State, status and text filters work on the loaded list without a request, so a plain
        // click is enough before reading it.
        calendar.findViewById(R.id.done_button).performClick();
        // optInt gives 0 for a missing st, so such reminders are dropped by the expired filter.
        assertReminders(list, all, n -> n.optInt("st") == 4);

        calendar.findViewById(R.id.filter_button).performClick();
        // All states again, then the two status boxes are clicked; the expected set keeps
        // reminders with cr of at least 2 and a name containing "oil" in any case.
        calendar.findViewById(R.id.all_state).performClick();
        calendar.findViewById(R.id.notification_status_ok).performClick();
        calendar.findViewById(R.id.notification_status_warning).performClick();
        ((TextView) calendar.findViewById(R.id.text_search)).setText("oil");
        calendar.findViewById(R.id.done_button).performClick();
        assertReminders(list, all, n -> n.optInt("cr") >= 2 && n.optString("n").toLowerCase().contains("oil"));

        calendar.findViewById(R.id.filter_button).performClick();
        calendar.findViewById(R.id.show_all_button).performClick();
        calendar.findViewById(R.id.filter_button).performClick();
        ((TextView) calendar.findViewById(R.id.text_search)).setText("");
        AutoCompleteTextView clients = calendar.findViewById(R.id.client_selector);
        clients.setText("North Logistics");
        clients.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // A client choice reloads from the server, so this Done waits for the request.
        clickAndWait(calendar.findViewById(R.id.done_button));
        assertReminders(list, reminders(1), n -> true);
        // The client's reminders must be fewer than all of them, so the filter visibly changes the
        // list.
        assertTrue(reminders(1).length() < all.length());

        calendar.findViewById(R.id.filter_button).performClick();
        calendar.findViewById(R.id.car_filter).performClick();
        pickCar(main, "CJ-02-DEF");
        clickAndWait(calendar.findViewById(R.id.done_button));
        // The car filter keeps, out of all reminders, those with ei 102, the id paired with
        // CJ-02-DEF.
        assertReminders(list, all, n -> n.optInt("ei") == 102);

        calendar.findViewById(R.id.filter_button).performClick();
        calendar.findViewById(R.id.show_all_button).performClick();
        assertReminders(list, all, n -> true);
    }

    @Test
    public void subscribedPairsOfNewEventsGetANotification() throws Exception {
        // Empties the subscription table so earlier ticks notify nothing.
        EventVehicleDAO.initializeInstance(app).deleteAllEventVehicle();
        MainActivity main = signIn("driver", "driver123");
        main.findViewById(R.id.menu_settings).performClick();
        UserSettings settings = Robolectric.buildActivity(UserSettings.class, nextStarted(main)).setup().get();
        // Turning the switch on schedules an alarm; its PendingIntent's saved intent is read back
        // so the service can be run by hand with it.
        settings.findViewById(R.id.event_switch).performClick();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent run = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(UserNotificationService.class.getName(), run.getComponent().getClassName());

        main.findViewById(R.id.menu_notification).performClick();
        RecyclerView cars = idlingCars(subscriptions(main));
        // Ticks Car 1 for type 4, the type idlingCars opens.
        carBox(cars, "CJ-01-ABC").performClick();

        // Excessive idling of Car 1 only: the truck's (one each day at midnight) are not notified.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The truck must have type 4 events today, so leaving them out of the notification is a
        // real check.
        assertTrue(grid(0, STATUSES, "4", 201, -1000, "0").length() > 0);
        assertNotifies(run, notifications, 101);
        carBox(cars, "CJ-10-TRK").performClick();
        assertNotifies(run, notifications, 101, 201);
        // A second run right after, with nothing new since the stored last event id, posts no
        // notification.
        notifications.cancelAll();
        Robolectric.buildIntentService(UserNotificationService.class, run).create().handleIntent();
        assertNull(shadowOf(notifications).getNotification(12));
    }

    @Test
    public void adminRunAsksEveryVehicleFromTheEventIdItBeganWith() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // local 18:xx: Truck 1 idles every two hours up to 18:00, after Car 1's zone entry at 17:00
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(18 - LocalDateTime.now(ZoneOffset.UTC).getHour())));
        try {
            EventVehicleDAO.initializeInstance(app).deleteAllEventVehicle();
            MainActivity main = open("admin", "admin123");
            EventVehicleSettings subscriptions = subscriptions(main);
            // The admin subscribes the truck to type 4, goes back to the type list, then
            // subscribes Car 1 to type 7.
            subscribe(subscriptions, 4, "CJ-10-TRK");
            subscriptions.findViewById(R.id.back_layout).performClick();
            subscribe(subscriptions, 7, "CJ-01-ABC");

            // The total of both subscriptions' events today; the big text must end with "and" plus
            // this total minus one.
            int events = grid(0, STATUSES, "4", 201, -1000, "0").length() + grid(0, STATUSES, "7", 101, -1000, "0").length();
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Runs the service with a plain intent for it rather than the alarm's saved one.
            Robolectric.buildIntentService(UserNotificationService.class, new Intent(app, UserNotificationService.class)).create().handleIntent();
            assertTrue(shadowOf(notifications).getNotification(12).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
                    .endsWith(app.getString(R.string.and) + " " + (events - 1) + " " + app.getString(R.string.more)));
        } finally {
            // The zone is restored in finally so a failure cannot leave it shifted for later
            // tests.
            TimeZone.setDefault(zone);
        }
    }

    /** As admin: picks the event type, searches the car by its plate and ticks it. */
    private void subscribe(EventVehicleSettings subscriptions, int type, String plate) {
        // Count 0: the admin's car list shows no cars until a search.
        RecyclerView cars = typeCars(subscriptions, type, 0);
        ((TextView) subscriptions.findViewById(R.id.searchtext)).setText(plate);
        subscriptions.findViewById(R.id.search).performClick();
        // The search must leave exactly one car row, the one searched for.
        waitFor(() -> cars.getChildCount() == 1);
        carBox(cars, plate).performClick();
    }

    /** The subscription settings, opened from the notifications screen. */
    private static EventVehicleSettings subscriptions(MainActivity main) {
        // The settings button lives on the events tab, so that tab is loaded first.
        tab(main, "EVENTS");
        main.findViewById(R.id.event_notification_settings).performClick();
        return Robolectric.buildActivity(EventVehicleSettings.class, nextStarted(main)).setup().get();
    }

    /** Picks Excessive idling (type 4) in the type list; returns the list of the driver's cars. */
    private RecyclerView idlingCars(EventVehicleSettings subscriptions) {
        // The driver's car list must reach two rows.
        return typeCars(subscriptions, 4, 2);
    }

    /** Picks the event type in the type list; returns the list of the user's cars once it shows them all. */
    private RecyclerView typeCars(EventVehicleSettings subscriptions, int type, int count) {
        RecyclerView types = subscriptions.findViewById(R.id.recycler_view);
        waitFor(() -> types.getChildCount() > 0);
        // Type n sits at adapter position n-1; scrolling first makes its view holder exist before
        // it is looked up and clicked.
        types.scrollToPosition(type - 1);
        waitFor(() -> types.findViewHolderForAdapterPosition(type - 1) != null);
        types.findViewHolderForAdapterPosition(type - 1).itemView.performClick();
        // The title showing the type's name confirms the right type was picked.
        assertEquals(typeName(type), ((TextView) subscriptions.findViewById(R.id.title_text_view)).getText().toString());
        // The same RecyclerView id is looked up again after the click, which then lists the cars.
        RecyclerView cars = subscriptions.findViewById(R.id.recycler_view);
        waitFor(() -> cars.getChildCount() == count);
        return cars;
    }

    private static List<Integer> idlingSubscriptions() {
        List<Integer> ids = new ArrayList<>();
        // Reads from the local table the vehicle ids subscribed to event type 4.
        for (EventVehicle row : EventVehicleDAO.getInstance().getAllEventVehicleByEventId(4))
            ids.add(row.getVehicleId());
        return ids;
    }

    @Test
    public void allCarsIsOneRowAndUntickingCarsKeepsOnlyTheOthers() {
        EventVehicleDAO.initializeInstance(app).deleteAllEventVehicle();
        MainActivity main = open("driver", "driver123");
        EventVehicleSettings subscriptions = subscriptions(main);
        RecyclerView cars = idlingCars(subscriptions);
        CheckBox all = subscriptions.findViewById(R.id.all_car_checkBox);
        assertFalse(all.isChecked());
        // Ticking all cars stores one row with vehicle id -1000, not a row per car, while both car
        // boxes show ticked.
        all.performClick();
        assertEquals(Arrays.asList(-1000), idlingSubscriptions());
        waitFor(() -> carBox(cars, "CJ-01-ABC").isChecked() && carBox(cars, "CJ-10-TRK").isChecked());

        // Unticking one car while all are ticked unticks the all box and leaves only the other
        // car's row, 201.
        carBox(cars, "CJ-01-ABC").performClick();
        waitFor(() -> !carBox(cars, "CJ-01-ABC").isChecked());
        assertFalse(all.isChecked());
        assertEquals(Arrays.asList(201), idlingSubscriptions());
        carBox(cars, "CJ-10-TRK").performClick();
        // Unticking the last car leaves no subscription.
        assertEquals(Arrays.asList(), idlingSubscriptions());

        // "All cars" stays ticked when the type is opened again (the car list is cached by then).
        all.performClick();
        subscriptions.findViewById(R.id.back_layout).performClick();
        RecyclerView again = idlingCars(subscriptions);
        assertTrue(((CheckBox) subscriptions.findViewById(R.id.all_car_checkBox)).isChecked());
        assertTrue(carBox(again, "CJ-01-ABC").isChecked());
    }

    private static CheckBox carBox(RecyclerView cars, String plate) {
        // Looks only at the laid-out children, so a car scrolled off screen is not found and the
        // AssertionError names its plate.
        for (int i = 0; i < cars.getChildCount(); i++)
            if (text(cars.getChildAt(i), R.id.car_text).equals(plate))
                return cars.getChildAt(i).findViewById(R.id.event_car_checkBox);
        throw new AssertionError(plate);
    }

    /** One service run notifies the new Excessive idling events of the vehicles, and none of the others. */
    private void assertNotifies(Intent run, NotificationManager notifications, Integer... vehicles) throws Exception {
        Preferences prefs = new Preferences(app);
        // The expected events are today's type 4 events from the stored last event id on, the ones
        // the run should treat as new.
        String from = prefs.getLastEventId();
        JSONArray server = grid(0, STATUSES, "4", -1000, -1000, from);
        List<JSONObject> expected = new ArrayList<>();
        for (int i = 0; i < server.length(); i++)
            if (Arrays.asList(vehicles).contains(server.getJSONObject(i).getInt("VehicleId")))
                expected.add(server.getJSONObject(i));
        // Clearing earlier notifications means a null after the run shows this run posted nothing.
        notifications.cancelAll();
        Robolectric.buildIntentService(UserNotificationService.class, run).create().handleIntent();
        Notification n = shadowOf(notifications).getNotification(12);
        // A posted notification must use a channel that exists.
        assertTrue(n == null || notifications.getNotificationChannel(n.getChannelId()) != null);
        // With nothing expected, no notification is posted and the stored id stays as it was.
        if (expected.isEmpty()) {
            assertNull(n);
            assertEquals(from, prefs.getLastEventId());
            return;
        }
        JSONObject first = expected.get(0), last = expected.get(expected.size() - 1);
        // The text is the first expected event's plate, " - ", then the type's name.
        assertEquals(first.getString("VehicleLicensePlate") + " - " + typeName(4), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The big text ends with "and N more" only for more than one event, e.g. 3 events end in
        // "and 2 more".
        assertEquals(expected.size() > 1, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
                .endsWith(app.getString(R.string.and) + " " + (expected.size() - 1) + " " + app.getString(R.string.more)));
        // The stored id moves one past the last expected event's id, so the next run starts after
        // it.
        assertEquals("" + (last.getInt("EventId") + 1), prefs.getLastEventId());
    }
}
