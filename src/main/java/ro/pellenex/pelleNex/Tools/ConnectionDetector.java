/*
 * Reports true only when the system's active network exists and is connected. It reports false
 * when there is no connectivity service or no active network.
 */
package ro.pellenex.pelleNex.Tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class ConnectionDetector {

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null)
            return false;
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // A network that is present but still connecting counts as not connected.
        return info != null && info.isConnected();
    }
}
