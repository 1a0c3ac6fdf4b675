/*
 * Shows a time picker dialog preset to the current time and keeps the chosen hour and minute for
 * the caller to read. Callers register a dismiss listener, which onDismiss calls after the
 * fragment's own handling, and can then read getTime.
 */
package ro.pellenex.pelleNex.Tools;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {

    private int[] time;
    private Preferences preferences;
    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * Returns a two-element array of hour (0-23) and minute, or null while no time has been set
     * since the fragment was created.
     */
    public int[] getTime() {
        return time;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        preferences = new Preferences(getActivity());

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        time = new int[2];

        time[0] = hourOfDay;
        time[1] = minute;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

}
