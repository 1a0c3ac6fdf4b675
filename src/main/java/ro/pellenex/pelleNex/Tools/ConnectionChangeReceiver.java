/*
 * Turns a connectivity broadcast into a local app broadcast with action EVENT_TO_ACTIVITY, a
 * "from" extra of 5 and a boolean "status" extra. The status is true only when an active network
 * exists and is in the CONNECTED state.
 */
package ro.pellenex.pelleNex.Tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netWifi = conMan.getActiveNetworkInfo();
        conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // 5 equals Constants.FROM_CONNECTIONDETECTOR. Both branches send this same intent and
        // differ only in the status extra.
        Intent serviceIntent  = new Intent(Constants.EVENT_TO_ACTIVITY);
        serviceIntent.putExtra("from", 5);
        if ((netWifi != null && netWifi.getState() == NetworkInfo.State.CONNECTED)) {
            serviceIntent.putExtra("status",true);
            LocalBroadcastManager.getInstance(context).sendBroadcast(serviceIntent);
        } else{
            serviceIntent.putExtra("status",false);
            LocalBroadcastManager.getInstance(context).sendBroadcast(serviceIntent);
        }
    }
}
