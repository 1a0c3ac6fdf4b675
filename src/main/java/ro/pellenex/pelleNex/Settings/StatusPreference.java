/*
 * A preference screen for one status, named by the "statusname" intent extra, that edits a count
 * and a time in minutes. Both values are saved under keys prefixed with that name and filled in
 * from the Status returned by Preferences. A listener on the default shared preferences reloads
 * the Status after each change and updates the matching summary. On back, the status notification
 * is saved or removed, and then a local "status" broadcast carries the name.
 */
package ro.pellenex.pelleNex.Settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.CustomPreferenceActivity;
import ro.pellenex.pelleNex.Tools.EcoLog;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.types.Status;

public class StatusPreference extends CustomPreferenceActivity {
    private EditTextPreference ep;
    private ListPreference lp;
    private OnSharedPreferenceChangeListener listen;
    private LocalBroadcastManager lbm;
    private String title;
    private Preferences preference;
    private Status status;
    private PreferenceCategory pc;
    private static final String TAG = "StatusPreference";

    private void getSavedPreference() {

        ep.setText(status.getVehicle() + "");
        ep.setSummary(status.getVehicle() + "");

        // Math.round turns the double into a whole number before it is converted to a string; for
        // example, 15.0 becomes "15". That string must match a list value for getEntry() to return
        // a summary.
        lp.setValue(Math.round(status.getRecenttimeDouble()) + "");
        lp.setSummary(lp.getEntry());

    }

    private void isEpmty() {
        // The notification is removed only when both the count and the time are zero; otherwise it
        // is saved.
        if (status.getVehicle() == 0 && status.getRecenttimeDouble() == 0)
        {
            EcoLog.e(TAG, "isEmpty Empty");
            preference.removeNotification(title);
        } else {
            preference.saveNotification(title);
        }
    }

    @Override
    public void onBackPressed() {
        // The save or remove step runs before the broadcast, so receivers of "status" see the
        // stored result.
        isEpmty();
        Intent intent = new Intent();
        intent.putExtra("status", title);
        intent.setAction("status");
        lbm.sendBroadcast(intent);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(listen);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.satusdialog);

        preference = new Preferences(this);
        Intent intent = getIntent();
        title = intent.getStringExtra("statusname");

        ep = (EditTextPreference) findPreference("count");
        // Each key gets the status name as a prefix, so every status keeps its own values: a
        // status X uses Xcount and Xtimemin.
        ep.setKey((title + "count"));
        ep.setDefaultValue("0");

        lbm = LocalBroadcastManager.getInstance(this);

        lp = (ListPreference) findPreference("timemin");
        lp.setKey(title + "timemin");
        lp.setDefaultValue("0");

        pc = (PreferenceCategory) findPreference("stat");
        pc.setTitle(title);

        status = preference.getStatus(title);

        getSavedPreference();

        listen = new OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                  String key) {

                // The Status is reloaded on every change, so isEpmty() on back works with the
                // latest values.
                status = preference.getStatus(title);

                if (key.equals(title + "count")) {
                    ep.setSummary(status.getVehicle() + "");
                } else if (key.equals(title + "timemin")) {
                    lp.setSummary(lp.getEntry());
                }

            }
        };
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(listen);

    }

}
