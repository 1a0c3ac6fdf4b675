/*
 * On each broadcast it receives, reinstalls the app's alarms from saved preferences. It installs
 * the periodic Alarm when a positive frequency is stored, and the UserAlarm when event
 * notifications are enabled.
 */
package ro.pellenex.pelleNex.Tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ro.pellenex.pelleNex.notification.Alarm;
import ro.pellenex.pelleNex.notification.UserAlarm;

public class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Preferences prefs = new Preferences(context);
        int frequency = prefs.getFrequency();
        // A frequency of 0 or below means the periodic alarm stays off.
        if(frequency > 0) {
            Alarm alarm = new Alarm(context);
            alarm.setAlarm(frequency);
        }
        if (prefs.getEventNotificationEnabled()) {
            UserAlarm alarm = new UserAlarm(context);
            alarm.setAlarm();
        }
    }
}
