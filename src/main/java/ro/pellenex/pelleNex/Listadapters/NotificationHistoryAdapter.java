/*
 * Shows stored notification history entries, each with a localized label for its type, its message
 * and a formatted timestamp, reusing row views the list recycles.
 */
package ro.pellenex.pelleNex.Listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import ro.pellenex.pelleNex.Database.Types.NotificationHistory;
import ro.pellenex.pelleNex.R;

public class NotificationHistoryAdapter extends ArrayAdapter<NotificationHistory> {
    private Context con;

    public NotificationHistoryAdapter(Context context, List<NotificationHistory> items) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NotificationHistory data = getItem(position);

          View listItemView;
        if (convertView == null) {
            // Inflating with the parent and false applies the parent's layout params without
            // attaching the row, which the list does itself.
            listItemView = LayoutInflater.from(getContext()).inflate(R.layout.notification_history_item, parent, false);
        } else {
            listItemView = convertView;
        }

        TextView typeText = listItemView.findViewById(R.id.type_text);
        TextView messageText = listItemView.findViewById(R.id.message_text);
        TextView dateText = listItemView.findViewById(R.id.date_text);

        // Types 2 to 5 have their own labels; every other type value falls through to the solved
        // label.
        switch (data.getType()) {
            case 2:
                typeText.setText(getContext().getString(R.string.statuschange_alert));
                break;

            case 3:
                typeText.setText(getContext().getString(R.string.hugo_alert));
                break;

            case 4:
                typeText.setText(getContext().getString(R.string.status_alert));
                break;

            case 5:
                typeText.setText(getContext().getString(R.string.worker_alert));
                break;

            default:
                typeText.setText(getContext().getString(R.string.solved_alert));
                break;
        }

        messageText.setText(data.getMessage());

        // The stored date counts seconds and Date needs milliseconds; the 1000L keeps the
        // multiplication in long arithmetic. The pattern gives two-digit year, month, day and
        // 24-hour time in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yy.MM.dd HH:mm");
        dateText.setText(sdf.format(new Date(data.getDate() * 1000L)));
        return listItemView;
    }
}
