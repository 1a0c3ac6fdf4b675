/*
 * Shows a permission screen that reports whether fine location is granted, lets the user ask for
 * it, or lets them skip ahead to MainActivity. A location tap either asks the system for the
 * location permissions or, once a stored flag says the system prompt will no longer appear, opens
 * a dialog that points to the app's settings page. The flag lives in default shared preferences.
 * It is written after each denial from the rationale check and read on the next tap. A granted
 * result turns the label green and moves on to MainActivity only if storage write is also granted.
 */
package ro.pellenex.pelleNex.Activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.AnalyticsHelper;
import ro.pellenex.pelleNex.Tools.CustomActivity;

public class PermissionActivity extends CustomActivity implements View.OnClickListener {
    /**
     * Preference keys for the per-permission "may still ask" flags; only the location key is ever
     * written by this class.
     */
    private final String STORAGE_PERMISSION = "storage_permission";
    private final String LOCATION_PERMISSION = "location_permission";
    /**
     * Request codes tag each system request so onRequestPermissionsResult can tell the answers
     * apart; only the location code is handled there.
     */
    private final int PERMISSION_REQUEST_STORAGE = 206;
    private final String[] STORAGE_PERMISSIONS_ARRAY = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final int PERMISSION_REQUEST_LOCATION = 506;
    private final String[] LOCATION_PERMISSIONS_ARRAY = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private MyTextView storageText;
    private MyTextView locationText;
    private MyTextView skipButton;

    /**
     * Defaults to true when the key has never been written, so the first tap always goes to the
     * system prompt rather than the settings dialog.
     */
    private boolean getFromPreferences(Context context, String KEY) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY, true);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * the next getFromPreferences call already sees the new value.
     */
    private void saveToPreferences(Context context, String key, Boolean allowed) {
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        prefsEditor.remove(key);
        prefsEditor.putBoolean(key, allowed);
        prefsEditor.apply();
    }

    /**
     * Shows no dialog of its own: it hands the array to the system, which answers later through
     * onRequestPermissionsResult with the same request code.
     */
    private void showAlert(String[] permissionsArray, int requestCode) {
        ActivityCompat.requestPermissions(PermissionActivity.this, permissionsArray, requestCode);
    }

    /**
     * A stored false means the last denial reported no rationale, as after "don't ask again", so
     * the user is sent to the settings dialog. A true or absent value asks the system for both
     * location permissions again.
     */
    private void showLocationPermissionRequest() {
        if (!getFromPreferences(PermissionActivity.this, LOCATION_PERMISSION)) {
            showSettingsAlert();
        } else {
            showAlert(LOCATION_PERMISSIONS_ARRAY, PERMISSION_REQUEST_LOCATION);
        }
    }

    /**
     * Used when the system prompt can no longer be shown. The positive button opens this app's
     * details page in system settings, where the permission can be granted by hand; the negative
     * button only closes the dialog.
     */
    private void showSettingsAlert() {
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(PermissionActivity.this);
        alertDialogBuilder.setTitle(R.string.permission);
        alertDialogBuilder.setMessage(R.string.permission_settings_message);
        alertDialogBuilder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent myAppSettings = new Intent();
                myAppSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                // The "package:" URI tells ACTION_APPLICATION_DETAILS_SETTINGS which app's page to
                // open.
                myAppSettings.setData(Uri.parse("package:" + getPackageName()));
                // These flags open the settings page in its own task and keep it out of the back
                // stack and the recents list.
                myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                myAppSettings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(myAppSettings);
                System.exit(0);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void showStoragePermissionRequest() {
        if (!getFromPreferences(PermissionActivity.this, STORAGE_PERMISSION)) {
            showSettingsAlert();
        } else {
            showAlert(STORAGE_PERMISSIONS_ARRAY, PERMISSION_REQUEST_STORAGE);
        }
    }

    /**
     * CLEAR_TASK together with NEW_TASK replaces the whole task with MainActivity, and finish()
     * ends this screen, so pressing back does not return here.
     */
    private void startMainActivity() {
        Intent nextIntent = new Intent(this, MainActivity.class);
        nextIntent.addCategory(Intent.CATEGORY_HOME);
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(nextIntent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id; every case logs a button click to analytics, and only the
        // location and skip cases start any further flow.
        switch (v.getId()) {
            case R.id.storage_permission_text:
                AnalyticsHelper.LogEvent(this, this, AnalyticsHelper.Event.CLICK, AnalyticsHelper.Type.BUTTON,
                        "Storage Accept");
                break;
            case R.id.location_permission_text:
                // The request is asynchronous, so the analytics call after it still runs right
                // away, before the user answers.
                showLocationPermissionRequest();
                AnalyticsHelper.LogEvent(this, this, AnalyticsHelper.Event.CLICK, AnalyticsHelper.Type.BUTTON,
                        "Location Accept");
                break;
            case R.id.skip_button:
                AnalyticsHelper.LogEvent(this, this, AnalyticsHelper.Event.CLICK, AnalyticsHelper.Type.BUTTON,
                        "Skip");
                startMainActivity();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        storageText = (MyTextView) findViewById(R.id.storage_permission_text);
        locationText = (MyTextView) findViewById(R.id.location_permission_text);
        skipButton = findViewById(R.id.skip_button);
        skipButton.setOnClickListener(this);
        // Only fine location is checked. If it is missing, the label shows the accept text in red
        // and becomes the tap target. Otherwise it shows green "accepted" and gets no listener, so
        // a granted permission can't be requested again from here.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationText.setText(R.string.accept);
            locationText.setClickable(true);
            locationText.setTextColor(ContextCompat.getColor(this, R.color.red));
            locationText.setOnClickListener(this);
        } else {
            locationText.setText(R.string.accepted);
            locationText.setClickable(false);
            locationText.setTextColor(ContextCompat.getColor(this, R.color.green));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored. The length check covers a cancelled
        // request, for which the system returns empty arrays. Only the first entry, fine location,
        // decides the outcome.
        if (requestCode == PERMISSION_REQUEST_LOCATION && permissions.length > 0) {
            String permission = permissions[0];
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // user denies permission
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                // shouldShowRequestPermissionRationale returns false once the user has chosen not
                // to be asked again. Storing it makes the next tap open the settings dialog
                // instead of a prompt that would be refused silently.
                saveToPreferences(PermissionActivity.this, LOCATION_PERMISSION, showRationale);
            } else {
                locationText.setText(R.string.accepted);
                locationText.setClickable(false);
                locationText.setTextColor(ContextCompat.getColor(this, R.color.green));
                // Moving on needs both permissions; while storage is still missing, the user stays
                // here with the location label now green.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    startMainActivity();
            }
        }
    }
}
