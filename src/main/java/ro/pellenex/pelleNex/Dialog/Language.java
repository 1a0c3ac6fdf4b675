/*
 * Lets the user pick an interface language from a preference list and applies it at once. onCreate
 * loads the preference screen, takes the HTTP client from the application object and registers a
 * shared-preference listener. When the "language" key changes, the list's stored value is parsed
 * to an index, and getLang maps that index to a language code. changeLang then sets the default
 * locale, updates the resource configuration, sends a culture parameter to the server on a
 * background task and closes the screen. onDestroy unregisters the listener so it does not outlive
 * the activity.
 */
package ro.pellenex.pelleNex.Dialog;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.Convert;
import ro.pellenex.pelleNex.Tools.HttpReq;
import ro.pellenex.pelleNex.Tools.Preferences;

public class Language extends PreferenceActivity {
    private Locale myLocale;
    private SharedPreferences.OnSharedPreferenceChangeListener listen;
    private ListPreference lp;
    private Convert convert;
    private Preferences preferences;

    // HttpClient
    private HttpClient httpclient;
    private HttpReq httpreq;

    //Application
    private MyApplication myApp;

    /**
     * An empty code returns before the locale is touched, so no request is sent and the screen
     * stays open. The culture parameter is taken from the stored language in Preferences,
     * converted by Convert, rather than from the lang argument.
     */
    private void changeLang(String lang)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        if (lang.equalsIgnoreCase(""))
            return;

        myLocale = new Locale(lang);

        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        // Updating the base context's resources makes strings loaded after this call use the new
        // locale.
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        params.add(new BasicNameValuePair("culture", convert.getLang(preferences.getLanguage())));

        new saveLang().execute(params);
        // finish runs right after execute, so the screen closes without waiting for the request.
        // The task still uses this activity's httpreq and httpclient fields while it runs.
        finish();
    }

    /**
     * Runs the HTTP call off the main thread. doInBackground sends only the first list passed to
     * execute, and the returned string is dropped because onPostExecute is empty.
     */
    private class saveLang extends AsyncTask<List<NameValuePair>, Boolean, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(List<NameValuePair>... params) {
            return httpreq.getData(httpclient, myApp.link + "/Account/Login?ReturnUrl=%2FHome%2FChangeLanguage?", params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Index 1 to 4 maps to en, hu, ro and de. Any other value, such as 0 or 7, falls back to en.
     */
    public void getLang(int index) {
        String language = "en";
        switch (index) {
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
                language = "de";
                break;
            default:
                language = "en";
                break;
        }
        changeLang(language);
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(listen);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.language);
        lp = (ListPreference) findPreference("language");
        lp.setDefaultValue("1");
        // The summary shows the label of the selected entry. getEntry gives null when the stored
        // value matches no entry.
        lp.setSummary(lp.getEntry());
        myApp = (MyApplication) getApplicationContext();
        httpreq = new HttpReq(this);
        httpclient = myApp.getHttpclient();
        convert = new Convert();
        preferences = new Preferences(this);

        //SharedPreferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        listen = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (key.equals("language")) {
                    lp.setSummary(lp.getEntry());
                    // The stored value is parsed as an int, so the list's entry values must be
                    // numeric strings such as "3". A non-numeric value throws
                    // NumberFormatException inside the listener.
                    getLang(Integer.parseInt(lp.getValue()));
                }
            }

        };

        // The listener is registered on the default shared preferences, the same store this
        // preference screen writes to, so picking an entry fires it.
        prefs.registerOnSharedPreferenceChangeListener(listen);
	}
}
