/*
 * A preference row for one vehicle status, keyed by the status name, showing an icon, a checkbox
 * that turns notifications for that status on or off, and two summary lines with a vehicle count
 * and a time label. onBindView wires everything: it loads the minute-label map and reads the saved
 * notifications and status from Preferences. It also registers a shared-preference listener that
 * refreshes the summaries when the status's "count" or "timemin" keys change, and a local
 * broadcast receiver on "status" that rereads the notification list. Tapping the row, or checking
 * the box while the saved status is all zero, opens StatusPreference with the status name.
 */
package ro.pellenex.pelleNex.Settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;

import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.ArrayHelper;
import ro.pellenex.pelleNex.Tools.EcoLog;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.types.Status;

public class CustomPreference extends Preference {
    private static final String TAG = "CustomPreference";
    /**
     * Status names that have notifications on, as last read from Preferences.
     */
    private ArrayList<String> notifications;
    private String stitle;
    private CheckBox cb;
    private TextView title;
    private TextView summary, summary2;
    private Preferences preference;
    private Status status;
    private BroadcastReceiver br;
    private LinearLayout click;
    private ImageView statusimage;
    private ArrayHelper ah;
    private SharedPreferences.OnSharedPreferenceChangeListener listen;
    /**
     * Rounded minute values mapped to their display labels, built from the paired string arrays.
     */
    private HashMap<Integer, String> map;

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.custompreference);
    }

    /**
     * The row is clickable only while notifications for this status are on, matching the checkbox.
     */
    private void getNotifications() {
        notifications = preference.getNotifications();
        if (notifications.contains(stitle)) {
            setChecked(true);
            click.setClickable(true);
        } else {
            click.setClickable(false);
            setChecked(false);
        }
    }

    /**
     * Maps the key to the icon selector used by setStatImage. For example, "Moving" gives 2 and
     * the status_moving icon, while any unknown name gives 5 and the warning icon.
     */
    private int getType(String name) {
        if (name.equals("Stationary")) {
            return 1;
        } else if (name.equals("Moving")) {
            return 2;
        } else if (name.equals("NotConnected")) {
            return 3;
        } else if (name.equals("Stopped")) {
            return 4;
        } else {
            return 5;
        }
    }

    /**
     * Pairs R.array.min and R.array.minValues by index, so minValues must be at least as long as
     * min and hold integer strings. For example, value "5" at the same index as a label makes
     * map.get(5) return that label.
     */
    private void getValues() {
        map = new HashMap<>();
        String[] mineducatie, minvalues;
        Resources res = getContext().getResources();
        mineducatie = res.getStringArray(R.array.min);
        minvalues = res.getStringArray(R.array.minValues);

        for (int i = 0; i < mineducatie.length; i++) {
            map.put(Integer.parseInt(minvalues[i]), mineducatie[i]);
        }
    }

    private void isEpmty() {
        // A status with zero vehicles and zero recent time counts as unset: the box is unchecked
        // and the notification removed. Because the checkbox listener is attached by the time this
        // runs, setChecked here also triggers it.
        if (status.getVehicle() == 0 && status.getRecenttimeDouble() == 0) {
            EcoLog.d(TAG, "isEmpty Empty");
            setChecked(false);
            summary.setVisibility(View.INVISIBLE);
            summary2.setVisibility(View.INVISIBLE);
            preference.removeNotification(stitle);
        } else {
            summary.setText(getContext().getString(R.string.count) + ": " + status.getVehicle());
            // Time is rounded before the lookup, so 4.6 reads the label for 5; a rounded value
            // with no entry gives null.
            summary2.setText(getContext().getString(R.string.min) + ": " + map.get((int) Math.round(status.getRecenttimeDouble())));
            setChecked(true);
            EcoLog.d(TAG, "isEmpty NotEmpty");
        }
    }

    private void listener() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(listen = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Reread on every key change, but only the two keys of this status refresh the
                // summaries.
                status = preference.getStatus(stitle);

                // Keys are the status name plus a suffix; for example, "Moving" reacts to
                // "Movingcount" and "Movingtimemin".
                if (key.equals(stitle + "count")) {
                    EcoLog.d(TAG, "listener Count");
                    status = preference.getStatus(stitle);
                    summary.setText(getContext().getString(R.string.count) + ": " + status.getVehicle());
                    isEpmty();
                }
                if (key.equals(stitle + "timemin")) {
                    EcoLog.d(TAG, "listener timemin");
                    status = preference.getStatus(stitle);
                    summary2.setText(getContext().getString(R.string.min) + ": " + map.get((int) Math.round(status.getRecenttimeDouble())));
                    isEpmty();
                }
            }
        });
    }

    private void setStatImage(int s) {
        switch (s) {
            case 1:
                statusimage.setImageResource(R.drawable.status_stationary);
                break;
            case 2:
                statusimage.setImageResource(R.drawable.status_moving);
                break;
            case 3:
                statusimage.setImageResource(R.drawable.status_notconnected);
                break;
            case 4:
                statusimage.setImageResource(R.drawable.status_stopped);
                break;
            default:
                statusimage.setImageResource(R.drawable.status_warning);
        }

    }

    /**
     * Text is filled in both branches so the summaries are ready when a later check makes them
     * visible; unchecked rows just hide them.
     */
    private void setSummary() {
        if (cb.isChecked()) {
            summary.setText(getContext().getString(R.string.count) + ": " + status.getVehicle());
            summary2.setText(getContext().getString(R.string.min) + ": " + map.get((int) Math.round(status.getRecenttimeDouble())));
        } else {
            summary.setVisibility(View.INVISIBLE);
            summary2.setVisibility(View.INVISIBLE);
            summary.setText(getContext().getString(R.string.count) + ": " + status.getVehicle());
            summary2.setText(getContext().getString(R.string.min) + ": " + map.get((int) Math.round(status.getRecenttimeDouble())));
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        status = new Status();
        // The minute map must exist before the listener and setSummary look labels up in it.
        getValues();
        preference = new Preferences(getContext());
        stitle = getKey().toString();
        cb = (CheckBox) view.findViewById(R.id.cb);
        // Clears any listener from an earlier bind, so that setChecked in getNotifications does
        // not save or remove notifications while the state is restored.
        cb.setOnCheckedChangeListener(null);
        title = (TextView) view.findViewById(R.id.title);
        summary = (TextView) view.findViewById(R.id.summary);
        summary2 = (TextView) view.findViewById(R.id.summary2);
        statusimage = (ImageView) view.findViewById(R.id.statpic);
        click = (LinearLayout) view.findViewById(R.id.clickable);
        click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent settingsActivity = new Intent(getContext(), StatusPreference.class);
                settingsActivity.putExtra("statusname", stitle);
                getContext().startActivity(settingsActivity);
            }
        });

        title.setText(getTitle());
        setStatImage(getType(stitle));
        notifications = new ArrayList<>();
        getNotifications();
        listener();
        try {
            // If reading the saved status throws, the fresh Status is zeroed so the summaries
            // still render.
            status = preference.getStatus(stitle);
        } catch (Exception e) {
            status.setRecenttime(0.0);
            status.setVehicle(0);
        }

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    EcoLog.d(TAG, "UnChecked");
                    summary.setVisibility(View.INVISIBLE);
                    summary2.setVisibility(View.INVISIBLE);
                    preference.removeNotification(stitle);
                    status = new Status();
                    click.setClickable(false);
                } else {
                    EcoLog.d(TAG, "Checked");
                    status = preference.getStatus(stitle);
                    // Checking a status that has no saved values sends the user to
                    // StatusPreference to set them; the notification is saved either way.
                    if (status.getVehicle() == 0 && status.getRecenttimeDouble() == 0.0) {
                        Intent settingsActivity = new Intent(getContext(), StatusPreference.class);
                        settingsActivity.putExtra("statusname", stitle);
                        getContext().startActivity(settingsActivity);
                    }
                    click.setClickable(true);
                    summary.setVisibility(View.VISIBLE);
                    summary2.setVisibility(View.VISIBLE);
                    preference.saveNotification(stitle);
                }
            }
        });

        setSummary();

        // Drops the receiver from a previous bind so repeated binds do not stack receivers.
        if (br != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(br);
        }
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getNotifications();
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(br, new IntentFilter("status"));
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setLayoutResource(R.layout.custompreference);
        return super.onCreateView(parent);
    }

    /**
     * Goes straight to the checkbox, so cb must be bound first. If the checkbox listener is set,
     * it runs whenever this actually changes the state.
     */
    public void setChecked(Boolean chk) {
        cb.setChecked(chk);
    }
}
