/*
 * Signs a user in and then opens the main screen. The login button runs the login task, which
 * calls HttpRequests.login off the main thread. On result 0 it wipes cached data if the username
 * changed, stores the credentials and starts getUserType. That task fetches the user's rights and
 * the server's measurement-unit settings, builds a User for MyApplication, starts MainActivity in
 * a fresh task and closes this screen. The remember-password checkbox decides whether the UserInfo
 * fields are refilled on the next resume.
 */
package ro.pellenex.pelleNex.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.AppType;
import ro.pellenex.pelleNex.BuildConfig;
import ro.pellenex.pelleNex.Database.DAO.CarDao;
import ro.pellenex.pelleNex.Database.DAO.EventVehicleDAO;
import ro.pellenex.pelleNex.Database.DAO.POI_DAO;
import ro.pellenex.pelleNex.Database.DAO.POI_DescriptionDAO;
import ro.pellenex.pelleNex.Database.DAO.VehicleNotificationDAO;
import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.AnalyticsHelper;
import ro.pellenex.pelleNex.Tools.ConnectionDetector;
import ro.pellenex.pelleNex.Tools.CustomActivity;
import ro.pellenex.pelleNex.Tools.EcoLog;
import ro.pellenex.pelleNex.Tools.HttpReq;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.Tools.UnitTools;
import ro.pellenex.pelleNex.notification.UserAlarm;
import ro.pellenex.pelleNex.types.User;

public class Login extends CustomActivity {
    private String TAG = "Login";
    private EditText username;
    private EditText password;
    private Locale myLocale;
    private HttpClient httpclient;
    private LinearLayout loginButton;
    private CheckBox savePasswordCheckBox;
    private SharedPreferences settings;
    private String savedUsername;
    private String savedPassword;
    private HttpReq httpreq;
    private Boolean edited = false;
    private Preferences preferences;

    private boolean canAutoLogin = true;

    private MyApplication myapp;

    /**
     * When the typed username differs from the stored last user, it records the new name and drops
     * everything cached for the previous one: points of interest, cars, vehicle and event
     * notifications, their last-update markers and the saved app state. Event notifications are
     * also switched off and the frequency index is reset to 3. A returning user keeps all cached
     * data.
     */
    private void checkUserIsSameAsLast()
    {
        if(!preferences.getLoggedInUser().equals(username.getText().toString()))
        {
            preferences.setLoggedInUser(username.getText().toString());
            POI_DAO.initializeInstance(this).deleteAllPOI();
            POI_DescriptionDAO.initializeInstance(this).delete_all_POI_Description();

            CarDao.initializeInstance(this).deleteAllCar();

            preferences.setPoiLastUpdate(0);
	        VehicleNotificationDAO.initializeInstance(this).deleteAllVehicleNotification();
            preferences.setVehicleNotificationLastUpdate(0);
            preferences.setEventNotificationEnabled(false);
            EventVehicleDAO.initializeInstance(this).deleteAllEventVehicle();
            preferences.setLastEventId("0");
            preferences.setEventNotificationFrequencyIndex(3);
            preferences.setAppState(new String[]{""});
        }

    }
    /**
     * Empties the UserInfo store that getUserInfo reads, so the next resume shows blank fields and
     * an unchecked box.
     */
    private void clearUserInfo() {
        EcoLog.d(TAG, "clearUserInfo");
        settings = getSharedPreferences("UserInfo", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * The checkbox ends up checked exactly when a non-empty username was saved. The keyboard is
     * hidden only when the username field is filled.
     */
    private void getUserInfo() {
        settings = getSharedPreferences("UserInfo", 0);
        savedUsername = settings.getString("Username", "");
        username.setText(savedUsername);
        savedPassword = settings.getString("Password", "");
        password.setText(savedPassword);
        savePasswordCheckBox.setChecked(!savedUsername.equals(""));

        if (!username.getText().toString().equals("")) hideKeyboard();
    }

    /**
     * Calling clear() first leaves only these two keys in the store. This runs only when the
     * checkbox is checked as login completes.
     */
    private void saveUserInfo() {
        EcoLog.d(TAG, "saveUserInfo");
        settings = getSharedPreferences("UserInfo", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.putString("Username", username.getText().toString());
        editor.putString("Password", password.getText().toString());
        editor.commit();
    }

    /**
     * Runs on every successful login regardless of the checkbox. It writes to a separate
     * PrivateUserInfo store that the remember-password logic never clears.
     */
    private void saveUserPrivate() {
        settings = getSharedPreferences("PrivateUserInfo", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.putString("Username", username.getText().toString());
        editor.putString("Password", password.getText().toString());
        editor.commit();
    }

    /**
     * Maps the stored language index to a tag passed to the login task: 2 gives hu-HU, 3 gives
     * ro-Ro, and any other value, such as 0 or 1, falls back to en-US.
     */
    public String getLang(int x) {
        switch (x) {
            case 2:
                return "hu-HU";//Magyar
            case 3:
                return "ro-Ro";//Roman
            default:
                return "en-US";//english
        }
    }

    public void setLang(int x) {
    }

    /**
     * Uses the focused view's window token; with no view focused it does nothing.
     */
    public void hideKeyboard() {
        // Check if no view has focus:
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
        // After finishing, the whole process is killed, so pressing back on the login screen ends
        // the app instead of returning to an earlier screen.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new Preferences(this);
        setContentView(R.layout.activity_login);
        httpreq = new HttpReq(this);

        myapp = (MyApplication) getApplicationContext();
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);

        password.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                edited = true;
            }
        });

        loginButton = (LinearLayout) findViewById(R.id.ok);
        savePasswordCheckBox = (CheckBox) findViewById(R.id.pvsave);
        settings = getSharedPreferences("UserInfo", 0);

        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Application state is cleared before every attempt. The HTTP client taken here is
                // the one getUserType later uses for both of its requests.
                myapp.clearAll();
                httpclient = myapp.getHttpclient();
                // Both fields must be non-empty; otherwise only a toast is shown and no request is
                // sent.
                if (username.getText().toString().equals("") || password.getText().toString().equals("")) {
                    Toast.makeText(Login.this, getResources().getString(R.string.emptyuser), Toast.LENGTH_LONG).show();
                } else {
                    if (ConnectionDetector.isConnectingToInternet(Login.this))
                        new login().execute(username.getText().toString(), password.getText().toString(), getLang(preferences.getLanguage()));
                    else
                        Toast.makeText(Login.this, getResources().getString(R.string.interneterror), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Re-arms the event notification alarm each time this screen is created while those
        // notifications are enabled.
        if (preferences.getEventNotificationEnabled())
        {
            UserAlarm userAlarm = new UserAlarm(Login.this);
            userAlarm.setAlarm();
        }

        // Only the TACHOCONTROL build type shows the login image.
        if(BuildConfig.appType == AppType.TACHOCONTROL)
        {
            ImageView tachoLogo = findViewById(R.id.login_image);
            tachoLogo.setVisibility(View.VISIBLE);
            tachoLogo.setImageResource(R.drawable.login_image);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Because the fields are refilled in onResume, they are reset from saved data every time
        // the screen comes back to the front.
        try {
            getUserInfo();
        } catch (Exception e) {
            EcoLog.e(TAG, e.toString() + "NO saved data!");
        }
    }

    /**
     * Runs after a successful login with an empty parameter list. It returns the raw rights
     * response; the units request only updates UnitTools as a side effect.
     */
    private class getUserType extends AsyncTask<List<NameValuePair>, Boolean, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(List<NameValuePair>... postParameters) {
            String url = myapp.link + "/mobile/rights";
            String result = httpreq.getData(httpclient, url, postParameters[0]);

            String url_settings = myapp.link + "/Mobile/GetSettings";
            String settings = httpreq.getData(httpclient, url_settings, null);
            // An empty settings response skips unit parsing and leaves UnitTools unchanged. If a
            // key is missing partway through, the JSONException stops parsing, but units set
            // before it stay applied.
            if (!settings.equals(""))
            {
                try {
                    JSONObject o = new JSONObject(settings);
                    o = o.getJSONObject("settings");
                    o = o.getJSONObject("measurementSystem");
                    // The path is settings.measurementSystem. The preferred system is read as an
                    // integer, and the four units come from the measurementUnits object under it.
                    UnitTools.selectedUnit = o.getInt("preferredMeasurementSystem");
                    JSONObject measurementUnits = o.getJSONObject("measurementUnits");
                    UnitTools.setDistanceUnit(measurementUnits.getString("Distance"));
                    UnitTools.setSpeedUnit(measurementUnits.getString("Speed"));
                    UnitTools.setLiquidCapacityUnit(measurementUnits.getString("Volume"));
                    UnitTools.setConsumptionUnit(measurementUnits.getString("FuelConsumption"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            JSONObject object;
            try {
                object = new JSONObject(result);
                User user = new User();
                // Keys a, e and c are required, and a missing one throws before the user is
                // stored. p defaults to false when absent; an absent lrf leaves whatever value
                // User starts with.
                user.setAdmin(object.getBoolean("a"));
                user.setElevated(object.getBoolean("e"));
                user.setChat(object.getBoolean("c"));
                if (object.has("p"))
                    user.setPrivateRight(object.getBoolean("p"));
                else user.setPrivateRight(false);
                if (object.has("lrf"))
                    user.setLiveRefreshFreq(object.getInt("lrf"));

                preferences.setUserIsAdmin(user.getAdmin());

                myapp.setCurrentUser(user);
                if(user.getAdmin())
                {
                    // Admin logins add the username to the analytics event, while other users log
                    // only their type.
                    AnalyticsHelper.LogEvent(Login.this, this, AnalyticsHelper.Event.LOGIN, new Pair<>("user_type", "admin"), new Pair<>("username", username.getText().toString()));
                }
                else
                    AnalyticsHelper.LogEvent(Login.this, this, AnalyticsHelper.Event.LOGIN, new Pair<>("user_type", "user"));


            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Navigation happens even when the rights JSON failed to parse, so MainActivity can
            // start without the user from this pass being set.
            Intent newHomeIntent = new Intent(Login.this, MainActivity.class);

            myapp.closed = false;

            newHomeIntent.addCategory(Intent.CATEGORY_HOME);
            // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task and removes
            // this screen and any others beneath it, so back from MainActivity cannot return to
            // login.
            newHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Login.this.startActivity(newHomeIntent);
            Login.this.finish();

                // Reads the checkbox as it stands when the task finishes, after finish() has been
                // called, and either keeps or erases the remembered credentials.
                if (savePasswordCheckBox.isChecked())
                    saveUserInfo();
                else
                    clearUserInfo();

            }
    }

    /**
     * Shows a progress dialog while HttpRequests.login runs with the username and password, then
     * acts on the integer code it returns.
     */
    private class login extends AsyncTask<String, Boolean, Integer> {
        private MyDialog progress;

        @Override
        protected void onPreExecute() {
            progress = new MyDialog(Login.this);
            progress.show();
        }

        @Override
        protected Integer doInBackground(String... postParameters) {
            return HttpRequests.login(postParameters[0], postParameters[1], Login.this);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The dialog is dismissed before the switch, so it closes for every code, including
            // codes no case handles, which then show nothing further.
            if (progress.isShowing()) {
                progress.dismiss();
            }
            // result codes returned by HttpRequests.login
            switch (result) {
                case 0:
                    // The last-user check runs before getUserType starts, so a previous user's
                    // caches are dropped before the new session loads its data.
                    checkUserIsSameAsLast();
                    saveUserPrivate();
                    List<NameValuePair> params = new ArrayList<>();
                    new getUserType().execute(params);
                    break;
                case 3:
                    Toast.makeText(Login.this, R.string.error_on_login, Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(Login.this, R.string.loginerror, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(Login.this, R.string.norights, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
