/*
 * Schedules and cancels a repeating wake-up alarm that starts UserNotificationService. The alarm's
 * period is the event notification frequency preference. setAlarm and stopAlarm build the same
 * PendingIntent, with request code 110 and the same service intent, so stopAlarm cancels exactly
 * what setAlarm registered.
 */
package ro.pellenex.pelleNex.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

import ro.pellenex.pelleNex.Tools.EcoLog;
import ro.pellenex.pelleNex.Tools.Preferences;

public class UserAlarm {

    private final static String TAG = "UserAlarm";
    private Context context;
    private Calendar cal;
    private Preferences preferences;

    public UserAlarm(Context context) {
        this.context = context;
        // The time is captured once, here, so the alarm's first trigger counts from construction,
        // not from the setAlarm call.
        cal = Calendar.getInstance();
        preferences = new Preferences(context);
    }

    public void setAlarm() {//schedule UserNotificationService to run repeatedly at the event notification frequency
        EcoLog.d(TAG, "setAlarm "+preferences.getEventNotificationFrequency());
        Intent intent = new Intent(context, UserNotificationService.class);

        PendingIntent pIntent = null;

        // FLAG_IMMUTABLE is only defined from API 23, so older versions use FLAG_UPDATE_CURRENT
        // alone.
        if(Build.VERSION.SDK_INT >= 23)
            pIntent = PendingIntent.getService(context, 110, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            pIntent = PendingIntent.getService(context, 110, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        long time = cal.getTimeInMillis();
        // Worked example: with a frequency of 60000 and cal at 1000 ms, the first run is at 61000,
        // then every 60000 ms.
        am.setRepeating(AlarmManager.RTC_WAKEUP, preferences.getEventNotificationFrequency()+time, preferences.getEventNotificationFrequency(), pIntent);
    }

    public void stopAlarm() {
        EcoLog.d(TAG, "stopAlarm");
        Intent intent = new Intent(context, UserNotificationService.class);

        PendingIntent pIntent = null;

        if(Build.VERSION.SDK_INT >= 23)
            pIntent = PendingIntent.getService(context, 110, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            pIntent = PendingIntent.getService(context, 110, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The cancel only matches if this PendingIntent has the same request code and an equal
        // intent to the one in setAlarm.
        am.cancel(pIntent);
    }
}
