/*
 * Settings screen that shows the app version, the chosen language and the event-notification
 * frequency, and lets the user change the last three. onCreate loads the layout, creates the
 * Preferences store, fills every label from stored values and then builds the UserAlarm that the
 * click handlers need. Toggling the switch or picking a frequency writes to Preferences before the
 * alarm is set or stopped. Picking a language saves it and restarts the app from Login.
 */
package ro.pellenex.pelleNex.Settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import ro.pellenex.pelleNex.Activity.LicensesActivity;
import ro.pellenex.pelleNex.Activity.Login;
import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.CustomActivity;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.notification.UserAlarm;

public class UserSettings extends CustomActivity {

    private static final String TAG = "UserSettings";

    private Switch eventswitch;
    private Preferences preferences;
    private UserAlarm userAlarm;

    /**
     * The stored frequency index picks an entry of the event_frequency array: an index of 2 shows
     * the array's third entry, and an index outside the array throws.
     */
    private void setFrequency() {
        String[] mFrequencyArray = getResources().getStringArray(R.array.event_frequency);
        ((MyTextView) findViewById(R.id.frequency_text)).setText(mFrequencyArray[preferences.getEventNotificationFrequencyIndex()]);
    }

    /**
     * The frequency row is GONE, taking no space, while event notifications are off, and visible
     * when they are on.
     */
    private void setFrequencyContainerVisibility() {
        findViewById(R.id.frequency).setVisibility(preferences.getEventNotificationEnabled() ? View.VISIBLE : View.GONE);
    }

    private void setLanguage() {
        String[] mLanguageArray = getResources().getStringArray(R.array.language);
        // The stored language value is used as a position in the language array, so it must stay
        // within that array's length.
        int language = preferences.getLanguage();
        ((MyTextView) findViewById(R.id.language_text)).setText(mLanguageArray[language]);
    }

    private void setVersion() {
        // Reads the installed package's versionName; if the lookup fails, the stack trace is
        // printed and the version label keeps whatever the layout gave it.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((MyTextView) findViewById(R.id.version_number_text)).setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    public void backClick() {
        finish();
    }

    public void eventNotificationSwitchClick(View view) {
        // The new switch state is saved before the alarm is set or stopped, and the row visibility
        // is then refreshed from the saved value.
        preferences.setEventNotificationEnabled(eventswitch.isChecked());
        if (eventswitch.isChecked()) {
            userAlarm.setAlarm();
        } else {
            userAlarm.stopAlarm();
        }
        setFrequencyContainerVisibility();
    }

    public void frequencyClick(View view) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.frequency);
        adb.setSingleChoiceItems(R.array.event_frequency, preferences.getEventNotificationFrequencyIndex(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.setEventNotificationFrequencyIndex(which);
                        // Re-sets the alarm after the new index is saved, then refreshes the label
                        // and closes the dialog.
                        userAlarm.setAlarm();
                        setFrequency();
                        dialog.dismiss();
                    }
                });
        adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog ad = adb.create();
        ad.show();
    }

    public void languageClick(View view) {
        AlertDialog.Builder adb = new AlertDialog.Builder(UserSettings.this);
        adb.setTitle(R.string.language);
        adb.setSingleChoiceItems(R.array.language, preferences.getLanguage(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.setLanguage(which);
                        // Starts Login in a fresh task that clears every existing activity, then
                        // ends the process, so nothing from the old process remains and only the
                        // saved preference carries over.
                        Intent intent = new Intent(UserSettings.this, Login.class);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        System.exit(0);
                    }
                });
        adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog ad = adb.create();
        ad.show();
    }

    public void licensesClick(View view) {
        startActivity(new Intent(this, LicensesActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);
        eventswitch = (Switch) findViewById(R.id.event_switch);
        // Preferences must exist before the set helpers below, since each of them reads from it.
        preferences = new Preferences(this);

        setVersion();
        setLanguage();
        setFrequency();
        setFrequencyContainerVisibility();
        eventswitch.setChecked(preferences.getEventNotificationEnabled());

        findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backClick();
            }
        });
        // userAlarm is created last; the switch and frequency handlers use it, and they can only
        // run after onCreate has returned.
        userAlarm = new UserAlarm(this);
    }
}
