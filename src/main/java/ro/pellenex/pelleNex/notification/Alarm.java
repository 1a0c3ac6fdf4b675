/*
 * Schedules and cancels a repeating wake-up alarm that starts StatusService. setAlarm registers a
 * PendingIntent for that service with request code 0, and stopAlarm builds one for the same
 * service and code and cancels it. The first firing is counted from the Calendar taken at
 * construction, not from the setAlarm call.
 */
package ro.pellenex.pelleNex.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

import ro.pellenex.pelleNex.Tools.EcoLog;

public class Alarm {
    private Context context;
    private Calendar cal;
    private int frequency;

    private static final String TAG = "Alarm";

    public Alarm(Context context) {
        this.context = context;
        cal = Calendar.getInstance();
    }

    /**
     * frequency is in milliseconds and serves as both the first delay and the interval: 60000
     * fires one minute after construction, then every minute.
     */
    public void setAlarm(int frequency) {
        context.getSharedPreferences("notificationsetting", Context.MODE_PRIVATE);
        EcoLog.d(TAG, "setAlarm" + frequency);
        Intent i = new Intent(context, StatusService.class);
        final PendingIntent pIntent;
        // FLAG_IMMUTABLE exists only from API 23, so older devices pass FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            pIntent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device; calling again replaces the earlier
        // alarm that has a matching PendingIntent.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP,
                cal.getTimeInMillis() + (long)(frequency),
                (long)(frequency),
                pIntent);
    }

    public void stopAlarm() {
        EcoLog.d(TAG, "stopAlarm");
        Intent i = new Intent(context, StatusService.class);
        final PendingIntent pIntent;
        // The same flags as setAlarm: the system tells PendingIntents with other flags apart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            pIntent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getService(context, 0, i, 0);
        }
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pIntent);
    }
}
