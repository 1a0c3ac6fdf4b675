/*
 * Decides at launch whether stored credentials allow an automatic login. With an empty username or
 * password it goes to the Login screen. Otherwise, when online, a login task sends the credentials
 * and, on success, a second task loads the user's rights and the server's measurement-unit
 * settings, stores a User in the application object and opens MainActivity. Failed logins show a
 * message and return to Login. Both tasks make their network calls off the main thread and carry
 * the flow on from their post-execute callbacks.
 */
package ro.pellenex.pelleNex.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.AnalyticsHelper;
import ro.pellenex.pelleNex.Tools.ConnectionDetector;
import ro.pellenex.pelleNex.Tools.HttpReq;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.Tools.UnitTools;
import ro.pellenex.pelleNex.types.User;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Both are set in onCreate; getUserType uses the client taken from MyApplication for its
     * rights and settings requests.
     */
    private HttpReq httpreq;
    private HttpClient httpclient;
    private MyApplication myapp;
    private Preferences preferences;
    private SharedPreferences settings;
    private String username;
    private String password;

    /**
     * With no connection, a long toast is shown and nothing else is started, so the splash screen
     * stays in place.
     */
    private void doLogin() {
        Boolean internetConnectionAvailable = ConnectionDetector.isConnectingToInternet(this);
        if (internetConnectionAvailable) {
            String lang = getLang(preferences.getLanguage());
            new login().execute(this.username, this.password, lang);
        } else {
            String message = getResources().getString(R.string.interneterror);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Mode 0 is private mode. Missing keys come back as empty strings, which onCreate treats as
     * not logged in.
     */
    private void getUserInfo() {
        settings = getSharedPreferences("UserInfo", 0);
        username = settings.getString("Username", "");
        password = settings.getString("Password", "");
    }

    /**
     * Deletes a directory tree depth first, taking entries in list order. Returns false for null
     * or a plain file and true when the path does not exist. It stops at the first failed delete,
     * leaving the remaining entries in place. For pdfs/ holding a.pdf and sub/b.pdf, the two files
     * and sub are removed first, then pdfs itself, and that final delete() gives the return value.
     */
    public static boolean removeDirectory(File file) {
        if (file == null)
            return false;
        if (!file.exists())
            return true;
        if (!file.isDirectory())
            return false;
        // list() returns null on an I/O error; then no children are removed and only the
        // directory's own delete() is tried.
        String[] list = file.list();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                File file2 = new File(file, list[i]);
                if (file2.isDirectory()) {
                    // delete recursive
                    if (!removeDirectory(file2))
                        return false;
                } else {
                    // delete file
                    if (!file2.delete())
                        return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * CLEAR_TASK with NEW_TASK starts Login as the only activity in a fresh task.
     */
    private void startLoginScreen() {
        Intent nextIntent = new Intent(this, Login.class);
        nextIntent.addCategory(Intent.CATEGORY_HOME);
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(nextIntent);
        System.exit(0);
    }

    /**
     * Maps the stored language index to a locale tag. 2 gives "hu-HU" and 3 gives "ro-Ro"; any
     * other value, such as 0 or 1, falls through the switch to "en-US".
     */
    public String getLang(int x) {
        String lang;

        switch (x) {
            case 2:
                lang = "hu-HU";
                return lang;
            case 3:
                lang = "ro-Ro";
                return lang;
        }
        lang = "en-US";
        return lang;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.preferences = new Preferences(this);
        this.httpreq = new HttpReq(this);
        this.myapp = (MyApplication) getApplicationContext();
        this.httpclient = this.myapp.getHttpclient();
        this.getUserInfo();
        // Both fields are non-null here because getUserInfo defaults them to ""; if either is
        // empty, no network call is made at all.
        if (this.username.isEmpty() || this.password.isEmpty()) {
            this.startLoginScreen();
        } else {
            this.doLogin();
        }
        // Runs on the main thread right after the login task has been queued, so the cache is
        // deleted while the request is in flight.
        File cache = new File(getCacheDir(), "pdfs/");
        SplashScreenActivity.removeDirectory(cache);

    }

    /**
     * Second step after a successful login, started with an empty parameter list. The rights JSON
     * is returned for parsing on the main thread, while the settings are applied directly in the
     * background.
     */
    private class getUserType extends AsyncTask<List<NameValuePair>, Boolean, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(List<NameValuePair>... params) {
            String json = httpreq.getData(httpclient, myapp.link + "/mobile/rights", params[0]);
            String settings = httpreq.getData(httpclient, myapp.link + "/Mobile/GetSettings", null);

            // An empty settings reply leaves UnitTools unchanged. The units are set one by one, so
            // a JSON error partway through, such as a missing "Volume" key, keeps the values
            // already set and only prints the stack trace.
            if (!settings.equals("")) {
                try {
                    JSONObject jo = new JSONObject(settings);
                    JSONObject settingsObject = jo.getJSONObject("settings");
                    JSONObject msObject = settingsObject.getJSONObject("measurementSystem");
                    int measurementUnitSystem = msObject.getInt("preferredMeasurementSystem");
                    UnitTools.selectedUnit = measurementUnitSystem;
                    JSONObject measurementUnits = msObject.getJSONObject("measurementUnits");
                    UnitTools.setDistanceUnit(measurementUnits.getString("Distance"));
                    UnitTools.setSpeedUnit(measurementUnits.getString("Speed"));
                    UnitTools.setLiquidCapacityUnit(measurementUnits.getString("Volume"));
                    UnitTools.setConsumptionUnit(measurementUnits.getString("FuelConsumption"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return json;
        }

        @Override
        protected void onPostExecute(String json) {

            JSONObject jObj;
            // Keys "a", "e" and "c" are required. "p" counts as false when absent, and an absent
            // "lrf" leaves the User's default. A missing required key or bad JSON skips storing
            // the User, yet MainActivity is still opened below.
            try {
                jObj = new JSONObject(json);
                User user = new User();
                user.setAdmin(jObj.getBoolean("a"));
                user.setElevated(jObj.getBoolean("e"));
                user.setChat(jObj.getBoolean("c"));
                user.setPrivateRight(jObj.has("p") && jObj.getBoolean("p"));
                if (jObj.has("lrf")) { //live refresh frequency
                    user.setLiveRefreshFreq(jObj.getInt("lrf"));
                }

                preferences.setUserIsAdmin(user.getAdmin());
                myapp.setCurrentUser(user);

                // Only admin logins send the username to analytics; other users are logged by type
                // alone.
                if (user.getAdmin()) {
                    AnalyticsHelper.LogEvent(SplashScreenActivity.this, this, AnalyticsHelper.Event.LOGIN,
                            new Pair<String, String>("user_type", "admin"),
                            new Pair<String, String>("username", username));
                } else {
                    AnalyticsHelper.LogEvent(SplashScreenActivity.this, this, AnalyticsHelper.Event.LOGIN,
                            new Pair<String, String>("user_type", "user"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached after both success and a parse failure. closed is reset to false before
            // MainActivity starts, and the task-clearing flags plus finish() take the splash off
            // the back stack.
            Intent nextIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
            myapp.closed = false;
            nextIntent.addCategory(Intent.CATEGORY_HOME);
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(nextIntent);
            finish();
        }
    }

    /**
     * First network step: shows a progress dialog, runs HttpRequests.login with the first two
     * arguments (username and password) in the background, and handles the returned code on the
     * main thread.
     */
    private class login extends AsyncTask<String, Boolean, Integer> {

        private MyDialog progress;

        @Override
        protected void onPreExecute() {
            this.progress = new MyDialog(SplashScreenActivity.this);
            this.progress.show();
        }

        @Override
        protected Integer doInBackground(String... arg0) {

            int statusCode = HttpRequests.login(arg0[0], arg0[1], SplashScreenActivity.this);

            return statusCode;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // The dialog is dismissed before any branch, including codes outside 0 to 3. Those
            // fall out of the switch and leave the user on the splash screen.
            if (this.progress.isShowing()) {
                this.progress.dismiss();
            }

            // 0 continues to getUserType; 1, 2 and 3 each show their own message and go back to
            // Login.
            switch (result) {
                case 0: {
                    // login ok
                    List<NameValuePair> nvp = new ArrayList<>();
                    new getUserType().execute(nvp);
                    break;
                }
                case 1: {
                    Toast.makeText(SplashScreenActivity.this, R.string.loginerror, Toast.LENGTH_SHORT).show();
                    startLoginScreen();
                    break;
                }
                case 2: {
                    // no rights
                    Toast.makeText(SplashScreenActivity.this, R.string.norights, Toast.LENGTH_SHORT).show();
                    startLoginScreen();
                    break;
                }
                case 3: {
                    Toast.makeText(SplashScreenActivity.this, R.string.error_on_login, Toast.LENGTH_SHORT).show();
                    startLoginScreen();
                    break;
                }
            }
        }
    }


}
