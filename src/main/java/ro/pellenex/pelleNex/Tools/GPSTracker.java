/*
 * The constructor starts listening at once, and the listener stays registered until stopUsingGPS
 * is called. The position fields are written from the last known fix at start and then from each
 * location callback, and the getters only return them. gpsFix records whether a GPS-provider fix
 * has been reported, so code 13 goes out once per stretch of GPS being on, and disabling the GPS
 * provider clears it. The two alert methods only open system settings and register nothing.
 */
package ro.pellenex.pelleNex.Tools;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import ro.pellenex.pelleNex.R;

/**
 * Follows the device position through the GPS and network providers and reports to the handler
 * given by the screen: msg.arg1 11 on every new position, 12 when the GPS provider is switched
 * off, 13 on the first fix that comes from the GPS itself. The data bundle carries "message".
 * Latitude and longitude stay 0,0 until a position is known.
 */
public class GPSTracker implements LocationListener {
    private static final String TAG = "GPSTracker";
    private static final int LOCATION_CHANGED = 11;
    private static final int NO_GPS = 12;
    private static final int GPS_CONNECTED = 13;
    /**
     * Per provider, updates come at most once per 1000 ms and only after a move of at least 1
     * metre.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 1;

    private final Context context;
    private final Handler handler;
    private LocationManager locationManager;
    /**
     * Set only in startUsingGPS: true when either provider was on at that moment.
     */
    private boolean canGetLocation = false;
    private boolean gpsFix = false;
    private double latitude = 0;
    private double longitude = 0;

    public GPSTracker(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        // Registering here means each instance has to be released with stopUsingGPS.
        startUsingGPS();
    }

    private void startUsingGPS() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without a location service or the fine location permission, nothing is registered,
        // canGetLocation stays false and the position stays 0,0.
        if (locationManager == null || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        canGetLocation = gpsEnabled || networkEnabled;
        // Both providers report to this same listener, so network and GPS positions arrive
        // interleaved.
        if (networkEnabled)
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
        if (gpsEnabled)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
        // Until an update arrives, the last known position is used; the GPS one wins.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null)
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // The last known position is stored without notifying the handler; only real updates send
        // messages.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    private void send(int code, String text) {
        // obtainMessage takes a pooled Message already targeted at this handler, and each send
        // attaches a new bundle.
        Message msg = handler.obtainMessage();
        msg.arg1 = code;
        Bundle data = new Bundle();
        data.putString("message", text);
        msg.setData(data);
        // The message is delivered on the handler's thread, not inside the location callback.
        handler.sendMessage(msg);
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void stopUsingGPS() {
        // Also works when nothing was registered, because removeUpdates then has nothing to
        // remove.
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    /**
     * Offers the system location settings when neither provider is on.
     */
    public void showSettingsAlert() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.gps)
                .setMessage("Location is turned off. Turn it on in the settings?")
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Offers the app's settings page, where the location permission is granted.
     */
    public void showPermissionAlert() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.permission)
                .setMessage(R.string.permission_settings_message)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The newest update wins, whatever its provider, so a network fix can overwrite a GPS one.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        EcoLog.d(TAG, "location " + latitude + " " + longitude + " from " + location.getProvider());
        send(LOCATION_CHANGED, "location changed");
        // Network fixes never send 13. For example, updates from network, then gps, then gps send
        // 11, then 11 and 13, then 11.
        if (!gpsFix && LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            gpsFix = true;
            send(GPS_CONNECTED, "gps connected");
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Turning off the network provider sends nothing; only GPS loss resets gpsFix and reports
        // 12.
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            gpsFix = false;
            send(NO_GPS, "gps disabled");
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
