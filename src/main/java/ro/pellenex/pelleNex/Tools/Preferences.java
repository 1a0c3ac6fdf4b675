/*
 * Wraps the app's default SharedPreferences in typed getters and setters for settings such as the
 * server address, alert sounds, car list flags, event filters and saved notification names. Each
 * setter writes through the single Editor made in the constructor and commits at once, so a getter
 * called right after sees the new value. Lists are kept as strings: integer filters joined with
 * '|', app state and last selected car joined with '#', and notification names through ArrayHelper
 * under the key "list". Some setters do more than store a value: setNotify starts or stops the
 * Alarm and flips a flag on MyApplication, setDayNumber and setPoiLastUpdate call a listener
 * shared by every instance, and setEventNotificationFrequencyIndex also stores the matching
 * frequency.
 */
package ro.pellenex.pelleNex.Tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;

import ro.pellenex.pelleNex.BuildConfig;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.Interfaces.SelectedDateChangeListener;
import ro.pellenex.pelleNex.notification.Alarm;
import ro.pellenex.pelleNex.types.Status;
import ro.pellenex.pelleNex.types.Worker;

public class Preferences {

    private static final String TAG = "Preferences";

    // local variables with default values
    private Boolean sound = false;
    /**
     * Both start false and are refreshed from storage each time getSound or getVibration runs, so
     * they only hold the last value read.
     */
    private Boolean vibration = false;
    /**
     * Holds the last value parsed by getFrequency, which is 0 when the stored string is not a
     * number.
     */
    private int frequency;

    // local variables
    private ArrayList<Status> statuses;
    private Context context;
    /**
     * Filled by getValues, with the parsed number from one resource array as key and the label at
     * the same index of the other array as value.
     */
    private HashMap<Integer, String> map;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    /**
     * A working copy of the saved notification names. Each method that uses it reloads it from
     * storage first, so its contents between calls should not be relied on.
     */
    private ArrayList<String> notifications;
    /**
     * Scheduled and cancelled only from setNotify, which guards it with the flag on MyApplication.
     */
    private Alarm alarm;
    private ArrayHelper arrayHelper;
    private MyApplication myApp;

    /**
     * Static, so one listener is shared by all Preferences instances: the latest
     * setSelectedDateChangeListener call replaces it for every instance, and it stays set until it
     * is replaced.
     */
    private static SelectedDateChangeListener selectedDateChangeListener;

    public Preferences(Context context) {
        super();
        this.context = context;
        notifications = new ArrayList<String>();
        statuses = new ArrayList<Status>();
        // Every key in this class lives in this default store, except the user info that
        // getPrivateUserInfo reads from its own file.
        settings = PreferenceManager.getDefaultSharedPreferences(this.context);
        arrayHelper = new ArrayHelper(context, settings);
        // One editor is kept for the object's lifetime and reused by every setter; each setter
        // ends with commit(), which writes synchronously and ignores the returned success flag.
        editor = settings.edit();
        alarm = new Alarm(context);
        // Requires the application context to be a MyApplication, or this cast throws
        // ClassCastException; setNotify needs it for the shared alarm flag.
        myApp = (MyApplication) context.getApplicationContext();
    }

    private void clearNotifications() {
        notifications.clear();
        // Writes the emptied list back under "list", so that a later getNotifications reads an
        // empty list rather than the previously stored names.
        arrayHelper.saveArray("list", notifications);
    }

    // types of notifications
    private String getName(int i) {
        // Maps the codes 1 to 5 to the names used as key prefixes in getStatus. Any other code
        // leaves the name empty, so getStatus then reads keys such as plain "count".
        String name = "";
        switch (i) {
            case 1:
                name = "Stationary";
                break;
            case 2:
                name = "Moving";
                break;
            case 3:
                name = "NotConnected";
                break;
            case 4:
                name = "Stopped";
                break;
            case 5:
                name = "NoBattery";
                break;
        }
        return name;

    }

    /**
     * Inverse of getName for the first four names only. Every other string falls into the else
     * branch and yields 5, including "NoBattery", unknown names and "". For example
     * getType(getName(9)) is getType(""), which is 5.
     */
    private int getType(String name) {
        int i = 0;
        if (name.equals("Stationary")) {
            i = 1;
        } else if (name.equals("Moving")) {
            i = 2;
        } else if (name.equals("NotConnected")) {
            i = 3;
        } else if (name.equals("Stopped")) {
            i = 4;
        } else {
            i = 5;
        }
        return i;
    }

    private void getValues() {
        // A new map is built on each call, so entries from an earlier call are not kept.
        map = new HashMap<Integer, String>();
        Resources res = context.getResources();

        String[] slot = res.getStringArray(R.array.min);
        String[] value = res.getStringArray(R.array.minValues);

        for (int inta = 0; inta < slot.length; inta++) {
            // Pairs the two arrays by index, so minValues must be at least as long as min and in
            // the same order. A non-numeric value throws NumberFormatException, and a repeated
            // value keeps the last label.
            map.put(Integer.parseInt(value[inta]), slot[inta]);
        }

    }

    /**
     * Used by updatePreferenceIfneeded to record which migration step has run.
     */
    private void setPreferencesVersion(int version) {
        editor.remove("preferencesVersion");
        editor.putInt("preferencesVersion", version);
        editor.commit();
    }

    /**
     * Builds a Status from up to three stored values under the name of code i. For example
     * getStatus(2) reads the strings "Movingcount" and "Movingtimemin". A missing or non-numeric
     * count gives 0, and a missing or non-numeric time gives 0.0.
     */
    public Status getStatus(int i) {

        EcoLog.d("Preferences", "getState");
        Status st = new Status();

        int key = i;
        int value = 0;

        try {
            st.setType(getType(getName(key)));
        } catch (Exception ex) {

        }

        try {
            // The "" default makes parseInt throw when the key is absent, and the catch turns that
            // into 0.
            value = Integer.parseInt(settings.getString(getName(key) + "count",
                    ""));
            EcoLog.d("Preferences", "count" + settings.getString(getName(key) + "count", ""));
        } catch (Exception ex) {
            value = 0;
        }
        st.setVehicle(value);

        try {
            st.setRecenttime(Double.parseDouble((settings.getString(getName(key) + "timemin",
                    ""))));
            EcoLog.d("Preferences", "min" + settings.getString(getName(key) + "timemin", ""));
        } catch (Exception ex) {
            st.setRecenttime(0.0);
        }
        return st;
    }

    public boolean getAdapterStatusAlert() {
        return settings.getBoolean("adapterstatusalert", false);
    }

    public String getAlertSound() {
        // With no stored choice, falls back to an android.resource URI built from this app's
        // package name and a fixed resource number.
        return settings.getString("alertSound", "android.resource://" + context.getPackageName() + "/2131755031");
    }

    public String[] getAppState() {
        // When nothing is stored, "".split("#") returns a one-element array holding "", not an
        // empty array, so callers must check the contents rather than the length.
        return settings.getString("app_state", "").split("#");
    }

    /**
     * Splits on the escaped bar and skips empty segments, so "" gives an empty list and "3||5"
     * gives [3, 5]. A non-numeric segment throws NumberFormatException, and this method does not
     * catch it.
     */
    public ArrayList<Integer> getAvailableEventTypes() {
        String strAvailableEventTypes = settings.getString("availableEventTypes", "");
        String[] types = strAvailableEventTypes.split("\\|");
        ArrayList<Integer> availableEventTypes = new ArrayList<Integer>();
        for (String type : types) {
            if (type.equals("")) {
                continue;
            }

            availableEventTypes.add(Integer.parseInt(type));
        }
        return availableEventTypes;
    }

    public boolean getCarLisShareButtonEnabled() {
        return settings.getBoolean("carLisShareButtonEnabled", true);
    }

    public boolean getCarListInfoButtonEnabled() {
        return settings.getBoolean("carListInfoButtonEnabled", true);
    }

    public boolean getCarListLastDataEnabled() {
        return settings.getBoolean("carListLastDataEnabled", false);
    }

    public boolean getCarListLocationEnabled() {
        return settings.getBoolean("carListLocationEnabled", false);
    }

    public boolean getCarListMapButtonEnabled() {
        return settings.getBoolean("carListMapButtonEnabled", true);
    }

    public Boolean getChatServiceRunning() {
        return settings.getBoolean("chatserviceRunning", false);
    }

    public String getCustomServer() {
        return settings.getString("customserver", "");
    }

    public int getDayNumber() {

        return settings.getInt("DayNumber", 0);
    }

    public String getDisplayDate() {
        return settings.getString("displayDate", "");
    }

    public boolean getEventNotificationEnabled() {
        return settings.getBoolean("eventNotificationEnabled", false);
    }

    public int getEventNotificationFrequency() {
        return settings.getInt("eventNotificationFrequency", 300000);
    }

    public int getEventNotificationFrequencyIndex() {
        return settings.getInt("eventNotificationFrequencyIndex", 3);
    }

    /**
     * Stored as a string and parsed here. A non-numeric string gives 0 rather than throwing, and
     * the result is also kept in the frequency field.
     */
    public int getFrequency() {
        String settingsFrequency;
        try {
            settingsFrequency = settings.getString("frequency", "0");
            frequency = Integer.parseInt(settingsFrequency);
        } catch (NumberFormatException e) {
            frequency = 0;
        }
        return frequency;
    }

    public int getGPSTreshold() {
        // Parsed without a catch, so a stored non-numeric string throws NumberFormatException.
        // setGPSTreshold always writes the value as a string.
        return Integer.parseInt(settings.getString("gpstreshold", "90"));
    }

    public boolean getHugoAlert() {
        return settings.getBoolean("hugoalarm", false);
    }

    public String getHugoAlertSound() {
        return settings.getString("hugoAlertSound", "android.resource://" + context.getPackageName() + "/2131755029");
    }

    public int getJumpTreshold() {
        // Same pattern as getGPSTreshold: the value is stored as a string with default "1", and
        // the parse is not guarded.
        return Integer.parseInt(settings.getString("jumptreshold", "1"));
    }

    public int getLanguage() {
        int i = 0;
        try {
            // getInt throws ClassCastException if the key holds another type; the catch turns that
            // case into 0.
            i = settings.getInt("Language", 0);
        } catch (Exception ex) {
        }
        return i;
    }

    public String getLastEventId() {
        return settings.getString("lastEventId", "0");
    }

    public String[] getLastSelectedCar() {
        return settings.getString("last_selected_car", "").split("#");
    }

    public String getLoggedInUser() {
        return settings.getString("loggedInUser", "");
    }

    public int getNotificationDayNumber() {
        int index = settings.getInt("notificationDayNumber", 0);
        // Values above 6 read back as 0. For example a stored 7 returns 0, while a negative value
        // is returned unchanged.
        return index <= 6 ? index : 0;
    }

    public ArrayList<String> getNotifications() {
        ArrayList<String> list = new ArrayList<String>();
        String array = settings.getString("list", "");
        // The raw string is decoded by ArrayHelper, which also encodes it in saveArray, so the two
        // must stay paired; the empty list created above is simply replaced.
        list = arrayHelper.getArray(array);

        EcoLog.d("Preferences", "getNotification" + array);
        return list;
    }

    public Boolean getNotify() {
        return settings.getBoolean("notify", false);
    }

    public int getPeriodNumber() {
        return settings.getInt("periodnumber", 1);
    }

    public long getPoiLastUpdate() {
        return settings.getLong("poiLastUpdate", 0);
    }

    public String getPoiUser() {
        return settings.getString("poiUser", "");
    }

    public String[] getPrivateUserInfo() {
        // Reads from a separate "PrivateUserInfo" file, not from the default preferences used
        // elsewhere. Index 0 holds the username and index 1 the password, each "" when absent. No
        // setter for this file exists in this class.
        SharedPreferences preferences = context.getSharedPreferences("PrivateUserInfo", Context.MODE_PRIVATE);
        String[] userInfo = new String[2];
        userInfo[0] = preferences.getString("Username", "");
        userInfo[1] = preferences.getString("Password", "");
        return userInfo;
    }

    public int getReportNumber() {
        return settings.getInt("reportnumber", 0);
    }

    public long getRequestMeasurementTypes() {
        // The default is returned as a stored long value; getRequestMeasurementTypes does not
        // interpret it.
        return settings.getLong("measurementTypes", 8195);
    }

    public ArrayList<Integer> getSelectedEventStatuses() {
        // The four-status default only applies while the key is absent. A stored "" yields an
        // empty list, because every segment is empty and skipped.
        String strSelectedEventStatuses = settings.getString("selectedEventStatuses", "10|20|30|40");
        String[] statuses = strSelectedEventStatuses.split("\\|");
        ArrayList<Integer> selectedEventStatuses = new ArrayList<Integer>();
        for (String status : statuses) {
            if (status.equals("")) {
                continue;
            }

            selectedEventStatuses.add(Integer.parseInt(status));
        }
        return selectedEventStatuses;
    }

    public ArrayList<Integer> getSelectedEventTypes() {
        String strSelectedEventTypes = settings.getString("selectedEventTypes", "");
        // An empty stored string means "use every available type", so saving an empty list through
        // setSelectedEventTypes reads back as all of getAvailableEventTypes.
        if (strSelectedEventTypes.equals(""))
            return getAvailableEventTypes();
        String[] types = strSelectedEventTypes.split("\\|");
        ArrayList<Integer> selectedEventTypes = new ArrayList<Integer>();
        for (String type : types) {
            if (type.equals("")) {
                continue;
            }

            selectedEventTypes.add(Integer.parseInt(type));
        }
        return selectedEventTypes;
    }

    /**
     * The setter writes a trailing bar, e.g. [0, -1, 2, 3] becomes "0|-1|2|3|"; the empty last
     * segment is skipped here. The default holds all four statuses.
     */
    public ArrayList<Integer> getSelectedVehicleNotificationStatuses() {
        String strSelectedVehicleNotificationStatuses = settings.getString(
                "selectedVehicleNotificationStatuses", "0|1|2|3");
        String[] statuses = strSelectedVehicleNotificationStatuses
                .split("\\|");
        ArrayList<Integer> selectedVehicleNotificationStatuses = new ArrayList<Integer>();
        for (String status : statuses) {
            if (status.equals("")) {
                continue;
            }

            selectedVehicleNotificationStatuses.add(Integer.parseInt(status));
        }
        return selectedVehicleNotificationStatuses;
    }

    public String getServerSource() {

        // The default address depends on BuildConfig.appType, and a value saved with
        // setServerSource overrides it. updatePreferenceIfneeded repeats the same table, so the
        // two must be changed together.
        String defaultServer = "https://clients.fleet-one.example";

        switch (BuildConfig.appType) {
            case TACHEX:
                defaultServer = "https://dashboard.fleet-two.example";
                break;
            case OPTIMOTIVE:
                defaultServer = "https://app.fleet-three.example";
                break;
            case TACHOCONTROL:
                defaultServer = "https://portal.fleet-four.example";
                break;
            default:
                break;
        }

        return settings.getString("serversource", defaultServer);
    }

    public String getSolvedSound() {
        return settings.getString("solvedSound", "android.resource://" + context.getPackageName() + "/2131755032");
    }

    public Boolean getSound() {
        // Also refreshes the sound field as a side effect.
        sound = settings.getBoolean("sound", false);
        return sound;
    }

    /**
     * Same as getStatus(int) but takes the key prefix directly. A name outside the known four
     * still gets type 5 from getType, and its count and time are read under that name.
     */
    public Status getStatus(String name) {

        Status st = new Status();

        int value = 0;
        try {
            st.setType(getType(name));
        } catch (Exception ex) {

        }

        try {
            value = Integer.parseInt(settings.getString(name + "count", ""));
        } catch (Exception ex) {
            value = 0;
        }
        st.setVehicle(value);

        try {
            st.setRecenttime(Double.parseDouble((settings.getString(name + "timemin",
                    ""))));
        } catch (Exception ex) {
            st.setRecenttime(0.0);
        }

        return st;
    }

    public String getStatusChangeSound() {
        return settings.getString("statusChangeSound", "android.resource://" + context.getPackageName() + "/2131755029");
    }

    public ArrayList<Status> getStatuses() {

        ArrayList<Status> list = new ArrayList<Status>();

        // Reloads the saved names, replacing the notifications field, and builds one Status per
        // name in stored order. An empty saved list gives an empty result.
        notifications = getNotifications();

        for (int i = 0; i < notifications.size(); i++) {
            list.add(getStatus(notifications.get(i)));
        }

        return list;
    }

    public boolean getSystemStatusAlert() {
        return settings.getBoolean("systemstatusalert", false);
    }

    public boolean getUserIsAdmin() {
        return settings.getBoolean("isAdmin", false);
    }

    public long getVehicleNotificationLastUpdate() {
        return settings.getLong("vehicleNotificationLastUpdate", 0);
    }

    /** The client whose vehicle notifications the local table holds; -1 for all. */
    public int getVehicleNotificationClientId() {
        return settings.getInt("vehicleNotificationClientId", -1);
    }

    public Boolean getVibration() {
        vibration = settings.getBoolean("vibration", false);
        return vibration;
    }

    public Worker getWorker(String key) {
        // The pair of keys "<key>checked" and "<key>late" matches what saveworker writes. If
        // nothing has been saved, the result is false and 0.
        Boolean checked = settings.getBoolean(key + "checked", false);
        long late = settings.getLong(key + "late", 0);
        return new Worker(late, checked);
    }

    public void removeNotification(String key) {
        // Reloads before removing so that an outdated working copy is not written back.
        // List.remove drops only the first equal entry, and if the key is absent the unchanged
        // list is saved again.
        notifications = getNotifications();
        notifications.remove(key);
        arrayHelper.saveArray("list", notifications);
    }

    public void saveCustomServer(String server) {
        editor.remove("customserver");
        editor.putString("customserver", server);
        editor.commit();
    }

    public void saveNotification(String key) {

        notifications = getNotifications();
        // The contains check keeps names unique, which lets removeNotification clear a name with a
        // single remove. Storage is written only when a name is actually added.
        if (!notifications.contains(key)) {
            notifications.add(key);
            arrayHelper.saveArray("list", notifications);
        }


    }

    public void saveworker(String key, Worker worker) {
        editor.remove(key + "checked");// we delete first, then we save the
        // new value
        editor.remove(key + "late");
        // Writes the same two keys that getWorker reads back.
        editor.putBoolean(key + "checked", worker.checked);
        editor.putLong(key + "late", worker.late);
        editor.commit();
    }

    public void setAlertSound(String alertSound) {
        editor.remove("alertSound");
        editor.putString("alertSound", alertSound);
        editor.commit();
    }

    public void setAppState(String[] state) {
        // Joins the parts with '#'. For example ["a","b","c"] becomes "a#b#c". An empty array
        // writes nothing and leaves the old state in place, and a part that contains '#' splits
        // into extra parts when getAppState reads it.
        if (state.length > 0) {
            String string_state = "";
            for (int i = 0; i < state.length - 1; i++) {
                string_state += state[i] + "#";
            }
            string_state += state[state.length - 1];
            editor.remove("app_state");
            editor.putString("app_state", string_state);
            editor.commit();
        }

    }

    /**
     * Builds a bar-separated string of the types. getAvailableEventTypes skips empty segments when
     * it reads the string back.
     */
    public void setAvailableEventTypes(ArrayList<Integer> availableEventTypes) {
        String strAvailableEventTypes = "";
        for (int i = 0; i < availableEventTypes.size(); i++) {
            strAvailableEventTypes += "|" + availableEventTypes.get(i);
        }
        strAvailableEventTypes.replaceFirst("\\|", "");
        editor.remove("availableEventTypes");
        editor.putString("availableEventTypes", strAvailableEventTypes);
        editor.commit();
    }

    public void setCarLisShareButtonEnabled(boolean carLisShareButtonEnabled) {
        editor.remove("carLisShareButtonEnabled");
        editor.putBoolean("carLisShareButtonEnabled",
                carLisShareButtonEnabled);
        editor.commit();
    }

    public void setCarListInfoButtonEnabled(boolean carListInfoButtonEnabled) {
        editor.remove("carListInfoButtonEnabled");
        editor.putBoolean("carListInfoButtonEnabled", carListInfoButtonEnabled);
        editor.commit();
    }

    public void setCarListLastDataEnabled(boolean carListLastDataEnabled) {
        editor.remove("carListLastDataEnabled");
        editor.putBoolean("carListLastDataEnabled", carListLastDataEnabled);
        editor.commit();
    }

    public void setCarListLocationEnabled(boolean carListLocationEnabled) {
        editor.remove("carListLocationEnabled");
        editor.putBoolean("carListLocationEnabled", carListLocationEnabled);
        editor.commit();
    }

    public void setCarListMapButtonEnabled(boolean carListMapButtonEnabled) {
        editor.remove("carListMapButtonEnabled");
        editor.putBoolean("carListMapButtonEnabled", carListMapButtonEnabled);
        editor.commit();
    }

    public void setChatServiceRunning(Boolean chatServiceRunning) {
        editor.remove("chatserviceRunning");
        editor.putBoolean("chatserviceRunning", chatServiceRunning);
        editor.commit();
    }

    public void setDayNumber(int number) {
        editor.remove("DayNumber");
        editor.putInt("DayNumber", number);
        editor.commit();

        // The commit comes first, so a listener that reads getDayNumber inside dateChanged sees
        // the new value.
        if (selectedDateChangeListener != null) {
            selectedDateChangeListener.dateChanged();
        }
    }

    public void setDisplayDate(String strDate) {
        editor.remove("displayDate");
        editor.putString("displayDate", strDate);
        editor.commit();
    }

    public void setEventNotificationEnabled(boolean eventNotificationEnabled) {
        editor.remove("eventNotificationEnabled");
        editor.putBoolean("eventNotificationEnabled",
                eventNotificationEnabled);
        editor.commit();
    }

    public void setEventNotificationFrequency(int frequency) {
        editor.remove("eventNotificationFrequency");
        editor.putInt("eventNotificationFrequency", frequency);
        editor.commit();
    }

    public void setEventNotificationFrequencyIndex(int index) {
        editor.remove("eventNotificationFrequencyIndex");
        editor.putInt("eventNotificationFrequencyIndex", index);
        editor.commit();

        // Looks up the frequency at position index in the event_frequency_values resource array,
        // so index 3 picks the fourth entry. The index is already committed when this runs: an
        // out-of-range index throws ArrayIndexOutOfBoundsException, and a non-numeric entry throws
        // NumberFormatException.
        String[] values = context.getResources().getStringArray(
                R.array.event_frequency_values);
        setEventNotificationFrequency(Integer.parseInt(values[index]));
    }

    public void setGPSTreshold(int treshold) {
        editor.remove("gpstreshold");
        // stored as a string, since getGPSTreshold reads it as one
        editor.putString("gpstreshold", String.valueOf(treshold));
        editor.commit();
    }

    public void setHugoAlertSound(String hugoAlertSound) {
        editor.remove("hugoAlertSound");
        editor.putString("hugoAlertSound", hugoAlertSound);
        editor.commit();
    }

    public void setJumpTreshold(int treshold) {
        editor.remove("jumptreshold");
        // stored as a string, since getJumpTreshold reads it as one
        editor.putString("jumptreshold", String.valueOf(treshold));
        editor.commit();
    }

    public void setLanguage(int index) {
        editor.remove("Language");// we delete first, then we save the new
        // value
        editor.putInt("Language", index);
        editor.commit();
    }

    public void setLastEventId(String strEventId) {
        editor.remove("lastEventId");
        editor.putString("lastEventId", strEventId);
        editor.commit();
    }

    public void setLastSelectedCar(String[] selected_list) {
        // Only an array of exactly two elements is stored, as "first#second". Any other length
        // stores "", which getLastSelectedCar returns as [""].
        String strSelectedCar = selected_list.length == 2 ? (selected_list[0] + "#" + selected_list[1]) : "";
        editor.remove("last_selected_car");
        editor.putString("last_selected_car", strSelectedCar);
        editor.commit();
    }

    public void setLoggedInUser(String strUser) {
        editor.remove("loggedInUser");
        editor.putString("loggedInUser", strUser);
        editor.commit();
    }

    public void setNotificationDayNumber(int number) {
        editor.remove("notificationDayNumber");
        editor.putInt("notificationDayNumber", number);
        editor.commit();
    }

    public void setNotify(Boolean choice) {
        editor.remove("notify");// we delete first, then we save the new value
        editor.putBoolean("notify", choice);
        editor.commit();

        // The flag on MyApplication is shared by the whole app, so repeated true calls schedule
        // the alarm only once. The alarm uses getFrequency at the moment it is set, and a
        // frequency saved later does not reschedule it here. A false call cancels only when the
        // flag shows an alarm is set.
        if (choice) {// alarm setting logic
            if (!myApp.isalarmsetted) {
                alarm.setAlarm(getFrequency());
                myApp.isalarmsetted = true;

            }

        } else if (myApp.isalarmsetted) {

            alarm.stopAlarm();
            myApp.isalarmsetted = false;
        }

    }

    public void setPeriodNumber(int number) {
        editor.remove("periodnumber");
        editor.putInt("periodnumber", number);
        editor.commit();
    }

    public void setPoiLastUpdate(long date) {
        editor.remove("poiLastUpdate");
        editor.putLong("poiLastUpdate", date);
        editor.commit();

        // Calls the same shared date listener as setDayNumber, after the new value is committed.
        if (selectedDateChangeListener != null) {
            selectedDateChangeListener.dateChanged();
        }
    }

    public void setPoiUser(String strUser) {
        editor.remove("poiUser");
        editor.putString("poiUser", strUser);
        editor.commit();
    }

    public void setReportNumber(int number) {
        editor.remove("reportnumber");
        editor.putInt("reportnumber", number);
        editor.commit();
    }

    public void setRequestMeasurementTypes(long requestMeasurementTypes) {
        editor.remove("measurementTypes");
        editor.putLong("measurementTypes", requestMeasurementTypes);
        editor.commit();
    }

    public void setSelectedDateChangeListener(
            SelectedDateChangeListener selectedDateChangeListenerNew) {
        selectedDateChangeListener = selectedDateChangeListenerNew;
    }

    public void setSelectedEventStatuses(
            ArrayList<Integer> selectedEventStatuses) {
        String strSelectedEventStatuses = "";
        // Each value is prefixed with a bar and then the first bar is removed. For example [10,
        // 20] becomes "|10|20" and then "10|20". An empty list stores "", which
        // getSelectedEventStatuses reads as an empty list.
        for (int i = 0; i < selectedEventStatuses.size(); i++) {
            strSelectedEventStatuses += "|" + selectedEventStatuses.get(i);
        }
        strSelectedEventStatuses = strSelectedEventStatuses.replaceFirst("\\|", "");
        editor.remove("selectedEventStatuses");
        editor.putString("selectedEventStatuses", strSelectedEventStatuses);
        editor.commit();
    }

    public void setSelectedEventTypes(ArrayList<Integer> selectedEventTypes) {
        String strSelectedEventTypes = "";
        for (int i = 0; i < selectedEventTypes.size(); i++) {
            strSelectedEventTypes += "|" + selectedEventTypes.get(i);
        }
        // Same encoding as for the statuses. Here an empty list stores "", which
        // getSelectedEventTypes treats as all available types.
        strSelectedEventTypes = strSelectedEventTypes.replaceFirst("\\|", "");
        editor.remove("selectedEventTypes");
        editor.putString("selectedEventTypes", strSelectedEventTypes);
        editor.commit();
    }

    /**
     * Stores the string unchanged, so it must already be bar-separated integers; otherwise the
     * matching getter throws NumberFormatException on read.
     */
    public void setSelectedEventStatuses(String strSelectedEventStatuses) {
        editor.remove("selectedEventStatuses");
        editor.putString("selectedEventStatuses", strSelectedEventStatuses);
        editor.commit();
    }

    public void setSelectedEventTypes(String strSelectedEventTypes) {
        editor.remove("selectedEventTypes");
        editor.putString("selectedEventTypes", strSelectedEventTypes);
        editor.commit();
    }

    public void setSelectedVehicleNotificationStatuses(
            ArrayList<Integer> selectedVehicleNotificationStatuses) {
        String strSelectedVehicleNotificationStatuses = "";
        // An empty list stores "", which getSelectedVehicleNotificationStatuses reads as an empty
        // list, not as the four-status default.
        for (int status : selectedVehicleNotificationStatuses) {
            strSelectedVehicleNotificationStatuses += status + "|";
        }
        editor.remove("selectedVehicleNotificationStatuses");
        editor.putString("selectedVehicleNotificationStatuses",
                strSelectedVehicleNotificationStatuses);
        editor.commit();
    }

    public void setServerSource(String server) {
        editor.remove("serversource");
        editor.putString("serversource", server);
        editor.commit();
    }

    public void setSolvedSound(String sound) {
        editor.remove("solvedSound");
        editor.putString("solvedSound", sound);
        editor.commit();
    }

    public void setStatusChangeSound(String statusChangeSound) {
        editor.remove("statusChangeSound");
        editor.putString("statusChangeSound", statusChangeSound);
        editor.commit();
    }

    public void setUserIsAdmin(boolean isAdmin) {
        editor.remove("isAdmin");
        editor.putBoolean("isAdmin", isAdmin);
        editor.commit();
    }

    public void setVehicleNotificationLastUpdate(long date) {
        editor.remove("vehicleNotificationLastUpdate");
        editor.putLong("vehicleNotificationLastUpdate", date);
        editor.commit();
    }

    public void setVehicleNotificationClientId(int clientId) {
        // Unlike the other setters, this one has no remove step; putInt alone replaces the value
        // in the same commit.
        editor.putInt("vehicleNotificationClientId", clientId);
        editor.commit();
    }

    /**
     * A one-step migration keyed by "preferencesVersion". On version 0, meaning the key was never
     * written, it saves this build's default server explicitly and moves to version 1. After that
     * the stored server no longer depends on getServerSource's fallback, and later calls do
     * nothing.
     */
    public void updatePreferenceIfneeded() {

        String dispoBoxServer = "https://clients.fleet-one.example";

        switch (BuildConfig.appType) {
            case TACHEX:
                dispoBoxServer = "https://dashboard.fleet-two.example";
                break;
            case OPTIMOTIVE:
                dispoBoxServer = "https://app.fleet-three.example";
                break;
            case TACHOCONTROL:
                dispoBoxServer = "https://portal.fleet-four.example";
                break;
            default:
                break;
        }

        int prefVersion = settings.getInt("preferencesVersion", 0);
        // A new migration step would need a case for the current version that runs the step and
        // then calls setPreferencesVersion with the next number; version 1 and above currently do
        // nothing.
        switch (prefVersion) {
            case 0:
                setServerSource(dispoBoxServer);
                setPreferencesVersion(1);
                break;
            case 1:
                break;
            default:
                break;
        }
    }
}
