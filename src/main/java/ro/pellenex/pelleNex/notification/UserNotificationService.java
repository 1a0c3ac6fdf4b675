/*
 * Polls the server for today's events that match the vehicle and event-type pairs stored locally,
 * and posts one summary notification when any are found. onCreate sets up the preferences, the DAO
 * and the application object. Each onHandleIntent call then builds a UTC window from getDates,
 * sends one or more GetGridData requests and hands each response to jsonParser. jsonParser fills
 * the shared importantEvents list and moves the stored lastEventId past every match, so the next
 * run asks only for newer events. createNotification reads that list last, and is called only when
 * it holds at least one event.
 */
package ro.pellenex.pelleNex.notification;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.Activity.Login;
import ro.pellenex.pelleNex.Database.DAO.EventVehicleDAO;
import ro.pellenex.pelleNex.Database.Types.Event;
import ro.pellenex.pelleNex.Database.Types.EventVehicle;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.Constants;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.Tools.Preferences;

public class UserNotificationService extends IntentService {
    private static final String CHANNEL_ID = "event_notification";
    private static final String TAG = "UserNotificationService";

    private Preferences preferences;
    private MyApplication myApplication;
    private EventVehicleDAO eventVehicleDAO;
    /**
     * Shared by jsonParser and createNotification within one run; onHandleIntent clears it first,
     * so events from earlier intents are not shown again.
     */
    private ArrayList<Event> importantEvents = new ArrayList<>();

    public UserNotificationService() {
        super("UserNotificationService");
    }

    /**
     * The caller must pass a non-empty list, since the first event is read with get(0).
     */
    private void createNotification(ArrayList<Event> importantEvents) {
        Intent intent = new Intent(this, Login.class); //where to go
        // Tapping the notification opens Login as a fresh task and drops any activities already on
        // the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists only from API 23, so older devices pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        }

        // The collapsed text names the first event. The expanded text adds a count of the rest:
        // three events give the first plate and type, then a line made of the and string, 2 and
        // the more string.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_eco_notification)
                .setColor(ContextCompat.getColor(this, R.color.pellenex_color))
                .setContentTitle(getString(R.string.events))
                .setContentText(importantEvents.get(0).getCarLicensePlate() + " - " + Constants.getEventTypeName(this, importantEvents.get(0).getEventType()))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(importantEvents.get(0).getCarLicensePlate() + " - " + Constants.getEventTypeName(this, importantEvents.get(0).getEventType())
                        + (importantEvents.size() > 1 ? "\n" + getString(R.string.and) + " " + (importantEvents.size() - 1) + " " + getString(R.string.more) : "")))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent);

        // From API 26 a notification shows only on a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.events), NotificationManager.IMPORTANCE_DEFAULT));
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // The fixed id 12 makes each new run replace the previous notification instead of adding
        // another one.
        notificationManager.notify(12, builder.build());
    }

    /**
     * Returns the start and end of the current local day as UTC strings; with a UTC+2 device
     * clock, local midnight becomes 22:00:00 on the previous UTC date.
     */
    private String[] getDates() {
        String[] dates = new String[2];
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar beginTime = Calendar.getInstance();
        beginTime.set(Calendar.HOUR_OF_DAY, 0);
        beginTime.set(Calendar.MINUTE, 0);
        beginTime.set(Calendar.SECOND, 0);
        beginTime.set(Calendar.MILLISECOND, 0);
        beginTime.add(Calendar.DATE, 0);

        dates[0] = dateFormat.format(beginTime.getTime());

        Calendar endTime = Calendar.getInstance();
        endTime.set(Calendar.HOUR_OF_DAY, 0);
        // The lenient calendar turns a minute of -1 into 23:59 of the previous day, and adding one
        // day gives 23:59:00 today, so the window ends one minute before tomorrow's midnight.
        endTime.set(Calendar.MINUTE, -1);
        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);
        endTime.add(Calendar.DATE, 1);
        dates[1] = dateFormat.format(endTime.getTime());

        return dates;
    }

    /**
     * A malformed response stops parsing at the failing row, but the events parsed before it are
     * still filtered below.
     */
    private void jsonParser(String json) {
        ArrayList<Event> events = new ArrayList<>();

        try {
            JSONArray data = new JSONArray(json);
            for (int i = 0; i < data.length(); i++) {
                JSONObject row = data.getJSONObject(i);
                events.add(Event.eventJSON_Parser(row, false));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (Event event : events) {
            // An event is kept only if its type and vehicle pair has a local entry; others are
            // dropped and leave lastEventId unchanged.
            if (eventVehicleDAO.existEventVehicle(event.getEventType(), event.getVehicleId())) {
                importantEvents.add(event);
                // Moves lastEventId to one past the highest matched id: a stored "100" with
                // matches 105 and 103 gives "106". Ids are parsed as integers, so a non-numeric id
                // throws NumberFormatException.
                if (Integer.parseInt(event.getEventId()) >= Integer.parseInt(preferences.getLastEventId()))
                    preferences.setLastEventId("" + (Integer.parseInt(event.getEventId())+1));
            }
        }
    }
    @Override
    public void onCreate(){
        super.onCreate();

        // IntentService runs onCreate before any onHandleIntent, so these fields are ready when
        // the worker thread uses them.
        preferences = new Preferences(this);
        eventVehicleDAO = EventVehicleDAO.initializeInstance(this);
        myApplication = (MyApplication) getApplicationContext();
    }

    /**
     * Admins send one request per vehicle with all of its event types. Other users send a single
     * request with vehicleId -1000, covering the available types that have a local entry. Every
     * request of a run starts from the lastEventId the run began with.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String[] dates = getDates();
        importantEvents.clear();
        // Read once here because jsonParser advances lastEventId while the admin loop is still
        // sending requests.
        String fromEventId = preferences.getLastEventId();
        if (preferences.getUserIsAdmin()) {
            ArrayList<EventVehicle> allEventVehicle = eventVehicleDAO.getAllEventVehicle();
            for (int i = 0; i < allEventVehicle.size(); i++) {
                EventVehicle eventVehicle = allEventVehicle.get(i);
                String eventIds = "" + eventVehicle.getEventId(), compoundKey;
                // Merges every later entry for the same vehicle into a pipe-separated type list
                // and removes it, so each vehicle gets one request. For example,
                // (v1,3),(v2,5),(v1,7) gives "3|7" for v1 and then "5" for v2. j moves forward
                // only when nothing is removed, because a removal shifts the next entry into index
                // j.
                if (i + 1 < allEventVehicle.size()) {
                    for (int j = i + 1; j < allEventVehicle.size(); ) {
                        if (allEventVehicle.get(j).getVehicleId() == eventVehicle.getVehicleId()) {
                            compoundKey = eventIds + "|" + allEventVehicle.get(j).getEventId();
                            eventIds = "" + compoundKey;
                            allEventVehicle.remove(j);//remove the element you don't use next time
                        } else
                            j++;//increment index only if you don't remove a element
                    }
                }
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("fromDate", dates[0]));
                params.add(new BasicNameValuePair("toDate", dates[1]));
                params.add(new BasicNameValuePair("vehicleId", "" + eventVehicle.getVehicleId()));
                params.add(new BasicNameValuePair("eventStatuses", "10|20|30|40"));
                params.add(new BasicNameValuePair("eventTypes", "" + eventIds));
                params.add(new BasicNameValuePair("fromEventId", fromEventId));

                // Requests run one after another on the service's worker thread, and each response
                // is parsed before the next vehicle is handled.
                String result = HttpRequests.getData(this, myApplication.link + "/Event/GetGridData?", params);
                jsonParser(result);
            }
        } else {
            ArrayList<Integer> availableEventTypes = preferences.getAvailableEventTypes();
            String compoundKey = "";
            for (int eventType : availableEventTypes) {
                // A type is included only if at least one local vehicle entry uses it; types 3, 7
                // and 9 with entries for 3 and 9 build "|3|9".
                if (eventVehicleDAO.getAllEventVehicleByEventId(eventType).size() > 0)
                    compoundKey += "|" + eventType;
            }
            if (availableEventTypes.size() > 0) {
                // Strips the leading separator, turning "|3|9" into "3|9".
                compoundKey = compoundKey.replaceFirst("\\|", "");

                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("fromDate", dates[0]));
                params.add(new BasicNameValuePair("toDate", dates[1]));
                params.add(new BasicNameValuePair("vehicleId", "-1000"));
                params.add(new BasicNameValuePair("eventStatuses", "10|20|30|40"));
                params.add(new BasicNameValuePair("eventTypes", compoundKey));
                params.add(new BasicNameValuePair("fromEventId", preferences.getLastEventId()));

                String result = HttpRequests.getData(this, myApplication.link + "/Event/GetGridData?", params);
                jsonParser(result);
            }
        }

        // Nothing is posted when no event matched, which also keeps createNotification from
        // reading an empty list.
        if (importantEvents.size() > 0) {
            createNotification(importantEvents);
        }
    }
}
