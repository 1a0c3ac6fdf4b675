/*
 * A settings screen built on android.preference that sets up a different layout for admins and for
 * other users, depending on the current user held by the application object. For admins, onCreate
 * first fetches worker statuses in a background task, stores them in the application, and only
 * then inflates the admin layout and runs init(); other users get their layout and init() at once.
 * init() looks up preferences by key, fills in their summaries and attaches listeners for alarms,
 * sound files, server choice and language. Changing the server or the language leads back to the
 * Login screen; a language change also ends the process. Server choices that arrive while another
 * screen is in front come back either through a local "server" broadcast or through
 * myApp.selectedservernumb, which onResume reads.
 */
package ro.pellenex.pelleNex.Settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.Activity.LicensesActivity;
import ro.pellenex.pelleNex.Activity.Login;
import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.Convert;
import ro.pellenex.pelleNex.Tools.CustomPreferenceActivity;
import ro.pellenex.pelleNex.Tools.DateTool;
import ro.pellenex.pelleNex.Tools.EcoLog;
import ro.pellenex.pelleNex.Tools.FileChooser;
import ro.pellenex.pelleNex.Tools.HttpReq;
import ro.pellenex.pelleNex.Tools.LogIn;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.notification.Alarm;
import ro.pellenex.pelleNex.notification.UserAlarm;
import ro.pellenex.pelleNex.types.User;
import ro.pellenex.pelleNex.types.Worker;

@SuppressWarnings("Convert2Diamond")
public class Settings extends CustomPreferenceActivity {
    private static final String TAG = "Settings";
    private ListPreference pref;
    private ListPreference lp;
    private PreferenceCategory pc;
    private PreferenceCategory pc2;
    private PreferenceCategory chatservicecategory;
    private Preferences preferences;
    private Alarm alarm;
    private SharedPreferences sharedPreferences;
    private HttpClient httpclient;
    private PreferenceScreen ps;
    private HttpReq httpreq;
    private Locale myLocale;
    private Convert convert;
    private BroadcastReceiver br;
    private ListPreference serverlist;
    /**
     * Position of the server entry that was selected when init() ran; findIndexOfValue gives -1
     * when the saved value matches no entry.
     */
    private int prevselected;
    private LogIn login;
    /**
     * Kept in a field so that onDestroy can unregister the same listener instance from the default
     * shared preferences.
     */
    private OnSharedPreferenceChangeListener listen;
    private EditTextPreference gpsTreshold;
    private EditTextPreference jumpTreshold;
    private ListPreference eventNotificationFrequency;
    private Preference chatserviceButton, alertSound, solvedSound, statusChangeSound, hugoAlertSound;
    private Preference licenses;
    private MyApplication myApp;
    private PreferenceCategory pc3;
    private PreferenceCategory hugoPreferences;
    private User currentuser;


    private ArrayList<String> min;
    private CustomWorkerPreference trackRegenerator;
    private CustomWorkerPreference eventGenerator;
    private CustomWorkerPreference reverseGeocoder;
    private Preference version;

    /**
     * Starts the logOff task; its onPostExecute restarts at Login and then ends the process.
     */
    private void changeLang(String lang) {
        new logOff().execute();
    }

    /**
     * Must run only after a preferences layout has been added, because every findPreference call
     * depends on it, and after onCreate has set myApp and currentuser. It runs once per screen:
     * from onCreate for non-admins, or from workerjsonParser for admins.
     */
    private void init() {

        convert = new Convert();
        login = new LogIn(this);

        lp = (ListPreference) findPreference("language");
        lp.setDefaultValue("0");
        lp.setSummary(lp.getEntry());

        version = findPreference("version");

        licenses = findPreference("licenses");
        licenses.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Settings.this, LicensesActivity.class);
                startActivity(intent);
                return false;
            }
        });
        // Every file chooser on this screen starts browsing from this fixed directory.
        final File sdCard = new File("/mnt/sdcard/");
        version.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                FileChooser f = new FileChooser(Settings.this, "Select file", FileChooser.DialogType.SELECT_FILE, sdCard);
                f.setFilelistFilter("mp3", false);
                final FileChooser.FileSelectionCallback fsc = new FileChooser.FileSelectionCallback() {

                    @Override
                    public void onSelect(File file) {


                    }
                };


                return false;
            }
        });


        chatserviceButton = findPreference("chatservicebutton");

        chatservicecategory = (PreferenceCategory) findPreference("chatservicecategory");


        ps = (PreferenceScreen) findPreference("screen");
        // A separate named preferences file opened with mode 0 (private); the Preference widgets
        // themselves save to the default shared preferences, which the listener below watches.
        sharedPreferences = getSharedPreferences("pellenex", 0);

        // If package info can't be read, only the stack trace is printed and the version summary
        // stays as the layout set it.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version.setSummary(versionName);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        preferences = new Preferences(this);

        // The checkbox starts from the value in Preferences, not from its own saved state. On a
        // change the new value goes back to Preferences and UserAlarm is started or stopped;
        // returning true also lets the checkbox save its own value.
        CheckBoxPreference eventNotificationCheck = (CheckBoxPreference) findPreference("eventNotificationCheck");
        eventNotificationCheck.setChecked(preferences.getEventNotificationEnabled());
        eventNotificationCheck.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preferences.setEventNotificationEnabled((Boolean) newValue);
                UserAlarm alarm = new UserAlarm(Settings.this);
                if ((Boolean) newValue)
                    alarm.setAlarm();
                else
                    alarm.stopAlarm();
                return true;
            }
        });

        // Admin-only setup. alarm, pc, pc2, pc3, pref and serverlist are assigned only in this
        // block, and setVisibility() relies on them when the user is an admin.
        if (currentuser.getAdmin()) {
            alarm = new Alarm(this);
            pc = (PreferenceCategory) findPreference("notifications");
            pc2 = (PreferenceCategory) findPreference("notificationsettings");
            pc3 = (PreferenceCategory) findPreference("frekv");
            alertSound = findPreference("alertSound");
            solvedSound = findPreference("solvedSound");
            statusChangeSound = findPreference("statuschangesound");
            hugoAlertSound = findPreference("hugoalertsound");
            alertSound.setSummary(preferences.getAlertSound());
            solvedSound.setSummary(preferences.getSolvedSound());
            statusChangeSound.setSummary(preferences.getStatusChangeSound());
            hugoAlertSound.setSummary(preferences.getHugoAlertSound());
            pref = (ListPreference) findPreference("frequency");
            serverlist = (ListPreference) findPreference("serversource");
            pref.setDefaultValue("0");
            pref.setSummary(pref.getEntry());

            jumpTreshold = (EditTextPreference) findPreference("jumptreshold");
            jumpTreshold.setSummary(jumpTreshold.getText());
            gpsTreshold = (EditTextPreference) findPreference("gpstreshold");
            gpsTreshold.setSummary(gpsTreshold.getText());

            hugoPreferences = (PreferenceCategory) findPreference("HUGO");


            eventNotificationFrequency = (ListPreference) findPreference("event_notification_frequency");
            String[] frequencyNames = getResources().getStringArray(R.array.event_frequency);
            // The stored index selects a name in event_frequency, so it has to be a valid position
            // in that array.
            eventNotificationFrequency.setSummary(frequencyNames[preferences.getEventNotificationFrequencyIndex()]);
            eventNotificationFrequency.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Finds the position of the chosen value in event_frequency_values and stores
                    // that position. The names array is read at the same position, so both arrays
                    // must list their items in the same order: a match at position 2 stores 2 and
                    // shows the third name.
                    String[] frequencyValues = getResources().getStringArray(R.array.event_frequency_values);
                    int index = 0;
                    while (index < frequencyValues.length) {
                        if (frequencyValues[index].equals((String) newValue))
                            break;
                        index++;
                    }
                    preferences.setEventNotificationFrequencyIndex(index);
                    String[] frequencyNames = getResources().getStringArray(R.array.event_frequency);
                    eventNotificationFrequency.setSummary(frequencyNames[preferences.getEventNotificationFrequencyIndex()]);
                    UserAlarm alarm = new UserAlarm(Settings.this);
                    // Sets UserAlarm again so that it picks up the newly stored frequency index.
                    alarm.setAlarm();
                    return true;
                }
            });

            httpclient = myApp.getHttpclient();

            convert = new Convert();
            login = new LogIn(this);

            // Read before any change is made, so setPrevselectedServer can later go back to this
            // entry.
            prevselected = serverlist.findIndexOfValue(serverlist.getValue());


            try {
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                version.setSummary(versionName);
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
            // Runs before the server summary is set; depending on the frequency value it adds or
            // removes the notification categories and starts or stops the alarm.
            setVisibility();

            try {
                // When the stored value matches no entry, getEntry() returns null and the equals
                // call throws; the empty catch then leaves the summary as it was.
                if (serverlist.getEntry().equals("Custom")) {
                    serverlist.setSummary(preferences.getCustomServer());
                } else {
                    serverlist.setSummary(serverlist.getEntry());
                }
            } catch (Exception e) {

            }

            // Listens for action "server" with an int extra "server". 0 resets to the first entry,
            // 1 restores the entry seen at startup, 2 closes the screen. A missing extra gives -1
            // and does nothing. It is registered only for admins, while the screen is shown.
            br = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    int server = intent.getIntExtra("server", -1);
                    EcoLog.d(TAG, server + "");
                    if (server == 0)
                        setDefaultServer();
                    if (server == 1)
                        setPrevselectedServer();
                    if (server == 2)
                        finish();
                }
            };
            // Registered here for the first time; onPause unregisters it and onResume registers it
            // again, so it only receives broadcasts while this screen is in front.
            LocalBroadcastManager.getInstance(this).registerReceiver(br,
                    new IntentFilter("server"));

            // Each sound picker follows the same steps: a chooser filtered to audio extensions,
            // then on selection the file's encoded URI path is saved and shown as the summary. For
            // example, a file /mnt/sdcard/a b.mp3 is saved as /mnt/sdcard/a%20b.mp3. Returning
            // true marks the click as handled.
            alertSound.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    FileChooser fileChooser = new FileChooser(Settings.this, "Select alert sound", FileChooser.DialogType.SELECT_FILE, sdCard);
                    fileChooser.setFilelistFilter("mp3, mp4, m4a, wav, aac", false);
                    final FileChooser.FileSelectionCallback fsc = new FileChooser.FileSelectionCallback() {
                        @Override
                        public void onSelect(File file) {
                            String uri = Uri.fromFile(file).getEncodedPath();
                            preferences.setAlertSound(uri);
                            alertSound.setSummary(preferences.getAlertSound());
                        }
                    };
                    fileChooser.show(fsc);
                    return true;
                }
            });
            // Same flow as the alert sound picker, saving to the solved-sound setting.
            solvedSound.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    FileChooser fileChooser = new FileChooser(Settings.this, "Select solved sound", FileChooser.DialogType.SELECT_FILE, sdCard);
                    fileChooser.setFilelistFilter("mp3, mp4, m4a, wav, aac", false);
                    final FileChooser.FileSelectionCallback fsc = new FileChooser.FileSelectionCallback() {

                        @Override
                        public void onSelect(File file) {
                            String uri = Uri.fromFile(file).getEncodedPath();
                            preferences.setSolvedSound(uri);
                            solvedSound.setSummary(preferences.getSolvedSound());
                        }
                    };
                    fileChooser.show(fsc);
                    return true;
                }
            });

            // Same flow, saving to the status-change sound setting.
            statusChangeSound.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    FileChooser fileChooser = new FileChooser(Settings.this, "Select status change sound", FileChooser.DialogType.SELECT_FILE, sdCard);
                    fileChooser.setFilelistFilter("mp3, mp4, m4a, wav, aac", false);
                    final FileChooser.FileSelectionCallback fsc = new FileChooser.FileSelectionCallback() {

                        @Override
                        public void onSelect(File file) {
                            String uri = Uri.fromFile(file).getEncodedPath();
                            preferences.setStatusChangeSound(uri);
                            statusChangeSound.setSummary(preferences.getStatusChangeSound());
                        }
                    };
                    fileChooser.show(fsc);
                    return true;
                }
            });

            // Same flow, saving to the hugo alert sound setting.
            hugoAlertSound.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    FileChooser fileChooser = new FileChooser(Settings.this, "Select HUGO alert sound", FileChooser.DialogType.SELECT_FILE, sdCard);
                    fileChooser.setFilelistFilter("mp3, mp4, m4a, wav, aac", false);
                    final FileChooser.FileSelectionCallback fsc = new FileChooser.FileSelectionCallback() {

                        @Override
                        public void onSelect(File file) {
                            String uri = Uri.fromFile(file).getEncodedPath();
                            preferences.setHugoAlertSound(uri);
                            hugoAlertSound.setSummary(preferences.getHugoAlertSound());
                        }
                    };
                    fileChooser.show(fsc);
                    return true;
                }
            });

            // The new value is written to Preferences before any other check. Both exits return
            // false, so the ListPreference never saves the value itself; the choice exists only
            // through setServerSource, and serverlist.getValue() still holds the earlier value.
            serverlist.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preferences.setServerSource((String) newValue);
                    if (newValue.equals("3")) {
                        serverlist.setSummary(preferences.getCustomServer());
                    } else
                        serverlist.setSummary(serverlist.getEntry());

                    // CustomServer saves, applies and announces the custom server itself.
                    if (serverlist.findIndexOfValue((String) newValue) == 2) {
                        Intent intent = new Intent(Settings.this, CustomServer.class);
                        startActivity(intent);
                        return false;
                    }

                    // setServer() applies the stored source. Login is then started with flags that
                    // clear the existing task, so the user signs in again against the chosen
                    // server.
                    myApp.setServer();
                    Intent intent = new Intent(Settings.this, Login.class);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);


                    return false;
                }
            });


        }


        // Compares the key against each handled name in turn; any other key is ignored. A
        // "language" change shows the new entry, switches through getLang, which logs off, and
        // closes this screen.
        listen = new OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                  String key) {

                if (key.equals("frequency")) {
                    pref.setSummary(pref.getEntry());
                    setVisibility();
                }
                if (key.equals("language")) {
                    lp.setSummary(lp.getEntry());
                    // The language list values must be numeric strings, or parseInt throws;
                    // getLang maps 1 to 4 to language codes.
                    getLang(Integer.parseInt(lp.getValue()));
                    finish();
                }

                if (key.equals("gpstreshold")) {
                    gpsTreshold.setSummary(gpsTreshold.getText());
                }
                if (key.equals("jumptreshold")) {
                    jumpTreshold.setSummary(jumpTreshold.getText());
                }

            }
        };
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(listen);
    }

    /**
     * setValueIndex saves the first entry through the ListPreference but does not call the change
     * listener above, so neither setServerSource nor the restart at Login takes place.
     */
    private void setDefaultServer() {
        serverlist.setValueIndex(0);
    }

    /**
     * prevselected is -1 when the server saved at startup was not one of the list entries.
     */
    private void setPrevselectedServer() {
        // A server that is not listed (saved at sign-in) is written back as the setting.
        if (prevselected >= 0)
            serverlist.setValueIndex(prevselected);
        else
            preferences.setServerSource(serverlist.getValue());
    }

    /**
     * For admins, a frequency value of "0" turns notifications off: the flag is cleared, both
     * notification categories are removed and the alarm is stopped. Any other value adds the
     * categories back and schedules the alarm with the stored frequency. For other users, every
     * admin-only item is removed from the screen.
     */
    private void setVisibility() {
        if (currentuser.getAdmin()) {
            if (pref.getValue().equals("0")) {
                preferences.setNotify(false);
                ps.removePreference(pc);
                ps.removePreference(pc2);
                alarm.stopAlarm();
                myApp.isalarmsetted = false;
            } else {
                preferences.setNotify(true);
                ps.addPreference(pc);
                ps.addPreference(pc2);
                alarm.setAlarm(preferences.getFrequency());
                myApp.isalarmsetted = true;
            }
        } else {
            ps.removePreference(pc);
            ps.removePreference(pc2);
            ps.removePreference(pc3);
            ps.removePreference(chatserviceButton);
            ps.removePreference(serverlist);
            ps.removePreference(hugoPreferences);
        }
    }

    /**
     * Physical screen diagonal in inches, found from pixel counts divided by the dpi values. For
     * 1080x1920 pixels at 480 dpi: 2.25² + 4.0² = 21.0625, whose square root is about 4.59.
     */
    public Double getDisplaySize() {
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
        final double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);

        return Math.sqrt(x + y);
    }

    /**
     * Stores the numeric choice, then maps 1 to en, 2 to hu, 3 to ro and 4 to ge; any other value
     * keeps the default of en. For example, 3 gives ro.
     */
    public void getLang(int value) {
        preferences.setLanguage(value);
        String language = "en";

        switch (value) {

            case 1:
                language = "en";
                break;
            case 2:
                language = "hu";
                break;
            case 3:
                language = "ro";
                break;
            case 4:
                language = "ge";
                break;

            default:
                break;
        }
        changeLang(language);
    }

    /**
     * Expects a JSON array of objects that have Name, StatusId, Status, LastUpdate and Interval.
     * Workers are keyed by name, so when a name appears twice the later object replaces the
     * earlier one.
     */
    private void workerjsonParser(String result) throws JSONException {

        HashMap<String, Worker> workers;
        workers = new HashMap<>();
        JSONArray jarray = new JSONArray(result);
        int length = jarray.length();

        for (int i = 0; i < length; i++) {
            JSONObject jsonobject = jarray.getJSONObject(i);
            String name = jsonobject.getString("Name");
            int statusId = jsonobject.getInt("StatusId");
            String status = jsonobject.getString("Status");
            String lastupdatestr = jsonobject.getString("LastUpdate");
            // Only the text before the first literal dot of LastUpdate is passed to
            // DateTool.getGMTTime; the part after the dot is dropped.
            String[] split = lastupdatestr.split("\\.");
            long lastupdate = DateTool.getGMTTime(split[0]);
            long interval = jsonobject.getLong("Interval");
            Worker currWorker = new Worker(name, statusId, lastupdate, status, interval);

            workers.put(name, currWorker);
        }

        // The admin layout is inflated and init() is run only after a successful parse. If parsing
        // throws, neither step runs and the screen stays without preferences.
        myApp.setWorkerHashMap(workers);

        addPreferencesFromResource(R.xml.settings);

        init();

    }

    /**
     * Shows a progress dialog, fetches the worker status list on a background thread, then
     * dismisses the dialog and parses the result on the UI thread; myApp.gettingdata is cleared in
     * every case.
     */
    private class getWorkers extends AsyncTask<List<NameValuePair>, Boolean, String> {
        private MyDialog progress;

        @Override
        protected void onPreExecute() {
            progress = new MyDialog(Settings.this);
            progress.show();
        }

        @Override
        protected String doInBackground(List<NameValuePair>... params) {
            // params[0] carries the workerNames query pair that onCreate builds.
            return (httpreq.getData(httpclient,
                    myApp.link + "/ControlPanel/GetWorkerStatusList?", params[0]));
        }

        @Override
        protected void onPostExecute(String result) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            try {
                workerjsonParser(result);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(Settings.this, R.string.interneterror, Toast.LENGTH_SHORT).show();
            }
            EcoLog.d("Settings", result);
            myApp.gettingdata = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly, without going through the default back handling.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (MyApplication) getApplicationContext();
        currentuser = myApp.getCurrentUser();
        httpreq = new HttpReq(this);
        httpclient = myApp.getHttpclient();

        if (currentuser.getAdmin()) {
            List<NameValuePair> arrayList = new ArrayList<>(1);
            arrayList = new ArrayList<>(1);
            // Asks for three named workers in one comma-separated value.
            arrayList.add(new BasicNameValuePair("workerNames", "TrackRegeneratorWorker,ReverseGeocoderWorker,EventGeneratorWorker"));
            getWorkers task = new getWorkers();
            task.execute(arrayList);
        } else {
            addPreferencesFromResource(R.xml.settingsuser);
            init();
        }
    }

    /**
     * Logs out on a background thread, then calls languageChange and starts Login with auto-login
     * turned off and the task cleared. System.exit(0) then ends the whole process right after
     * Login has been started.
     */
    private class logOff extends AsyncTask<List<NameValuePair>, Boolean, String> {
        private MyDialog progress;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(List<NameValuePair>... params) {
            httpreq.logOut(httpclient, Settings.this);
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            login.languageChange();
            Intent intent = new Intent(Settings.this, Login.class);
            intent.putExtra("canAutoLogin", false);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            System.exit(0);
        }

    }

    private class saveLang extends AsyncTask<String, Boolean, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... lang) {

            List<NameValuePair> languages = new ArrayList<NameValuePair>();
            myApp.httpclient = new DefaultHttpClient();
            return (httpreq.getData(myApp.getHttpclient(),
                    "http://" + getString(R.string.link) + "/Account/Login?returnUrl=%2FHome%2FChangeLanguage%3Fculture%3D" + lang[0], languages));
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the broadcast receiver and the shared preferences listener, which are
        // registered in init().
        LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(listen);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts are not received while the screen
        // is in the background.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (currentuser.getAdmin()) {
            // The value is read and then reset to -1, so each request is handled only once. It
            // uses the same codes as the "server" broadcast: 0 picks the default server, 1 goes
            // back to the earlier one, 2 closes the screen.
            int cases = myApp.selectedservernumb;
            myApp.selectedservernumb = -1;
            switch (cases) {
                case 0:
                    setDefaultServer();
                    break;
                case 1:
                    setPrevselectedServer();
                    break;
                case 2:
                    finish();
                    break;
                default:
                    break;
            }
            // br exists only once init() has run, after the worker list arrived.
            if (br != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
                LocalBroadcastManager.getInstance(this).registerReceiver(br,
                        new IntentFilter("server"));
            }
        }

    }

}
