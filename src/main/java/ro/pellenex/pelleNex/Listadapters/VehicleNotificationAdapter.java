/*
 * Binds VehicleNotification reminders to rows showing the plate, name, remarks, days until due and
 * due date, plus kilometres left for distance-type reminders. Each row's background comes from the
 * item's last check result, with two shades that alternate by even or odd position. All colors are
 * resolved once in the constructor. getStatus separately classifies a reminder from its due date
 * and distance, but getView does not call it.
 */
package ro.pellenex.pelleNex.Listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.Database.Types.VehicleNotification;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.UnitTools;

public class VehicleNotificationAdapter extends BaseAdapter {
    /**
     * Codes returned by getStatus. Which one applies is decided by the order of checks in that
     * method, not by the numeric values.
     */
    private static final int STATUS_OVERDUE = 30;
    private static final int STATUS_WARNING = 20;
    private static final int STATUS_OK = 10;
    private static final int STATUS_KM_WARNING = 40;
    private static final int STATUS_KM_OVERDUE = 50;
    private ArrayList<VehicleNotification> list;
    private Context con;
    private int selecteditem = -1;
    private int prevselecteditem = -1;
    private MyTextView number;
    private MyTextView name;
    private MyTextView dueDate;
    private MyTextView dueDivider;
    private MyTextView remark;
    private RelativeLayout rl;

    private MyTextView daysLeft;
    private MyTextView distanceLeft;
    int evenDefaultColor ;
    int oddDefaultColor ;
    int warningColor1;
    int warningColor2;
    int errorColor1;
    int errorColor2;
    int expiredColor1;
    int expiredColor2;

    public VehicleNotificationAdapter(ArrayList<VehicleNotification> l,Context c){
        con = c;
        list = l;
        // A color int of 0 is fully transparent, so odd rows show whatever is behind the list.
        oddDefaultColor = 0;
        evenDefaultColor = ContextCompat.getColor(c, R.color.white_percent);

        warningColor1 = ContextCompat.getColor(con, R.color.warning_1);
        warningColor2 = ContextCompat.getColor(con, R.color.warning_2);
        errorColor1 = ContextCompat.getColor(con, R.color.error_1);
        errorColor2 = ContextCompat.getColor(con, R.color.error_2);
        expiredColor1 = ContextCompat.getColor(con, R.color.expired_1);
        expiredColor2 = ContextCompat.getColor(con, R.color.expired_2);
    }
    @Override
    public int getCount() {
        return list.size();
    }


    /**
     * Moves both today and the due time to local midnight, so the result counts calendar days
     * regardless of the hour. Example: at 23:00, a due time of 01:00 tomorrow gives 1, not 0. Past
     * dates give negative values.
     */
    public long getDayDiff(long futureMillis) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar due = new GregorianCalendar();
        due.setTimeInMillis(futureMillis);
        due.set(Calendar.HOUR_OF_DAY, 0);
        due.set(Calendar.MINUTE, 0);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        long diffInMillis = due.getTimeInMillis() - today.getTimeInMillis();
        // Rounded, so a day made 23 h long by a clock change still counts as one.
        return Math.round(diffInMillis / (double) TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Uses the raw millisecond gap from now. TimeUnit.convert truncates toward zero, so 47 hours
     * gives 1 and minus 23 hours gives 0.
     */
    public long getDayDiff_2  (long futureMillis) {
        long diffInMillis = futureMillis - System.currentTimeMillis() ;

        return  TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);
    }
    /**
     * Date checks come first, so a due date already past, or within the notice days, wins over any
     * kilometre status. Example: with 7 notice days and the due date 5 days away, the result is
     * WARNING even if the distance limit was exceeded.
     */
    public int getStatus(VehicleNotification vehicleNotification){
        long daysToDue = getDayDiff(vehicleNotification.getDueDate());
        if(daysToDue < 0)
            return STATUS_OVERDUE;
        else if(daysToDue <= vehicleNotification.getNotice_Days())
            return STATUS_WARNING;
        // The kilometre checks apply only to distance-type reminders. Example with warnAfter 1000:
        // a distance of 1001 gives KM_OVERDUE, while 1000 and 950 both reach 90 percent (900) and
        // give KM_WARNING. A distance of 899 falls through to OK.
        if (vehicleNotification.getType() == VehicleNotification.TYPE_LENGTH) {
            if  ( vehicleNotification.getWarnAfter_KM()  < vehicleNotification.getDistanceSinceStart() )
                return STATUS_KM_OVERDUE;
            else if ( vehicleNotification.getDistanceSinceStart() >= 0.9*vehicleNotification.getWarnAfter_KM()  )
                return STATUS_KM_WARNING;

        }

        return STATUS_OK;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_vehicle_notification, null);

        }


        // As with the other adapters here, the view fields are looked up on every call and refer
        // to the row being bound.
        VehicleNotification itm = list.get(position);
        number = (MyTextView) convertView.findViewById(R.id.number);
        name = (MyTextView) convertView.findViewById(R.id.name);
        remark = (MyTextView) convertView.findViewById(R.id.remark);
        dueDate = (MyTextView) convertView.findViewById(R.id.due_date_text);
        daysLeft = (MyTextView) convertView.findViewById(R.id.days_left);
        dueDivider = (MyTextView) convertView.findViewById(R.id.due_divider);
        distanceLeft = (MyTextView) convertView.findViewById(R.id.distance_left);


        rl = (RelativeLayout) convertView.findViewById(R.id.main);
        number.setText(itm.getLicensePlate());
        name.setText(itm.getName());
        remark.setText(itm.getRemarks());
        if (itm.getType()==VehicleNotification.TYPE_LENGTH) {
            // Goes negative once the distance exceeds the limit. For example, 1000 minus 1200
            // shows "-200" followed by the unit from UnitTools.
            long KMleft = itm.getWarnAfter_KM() - itm.getDistanceSinceStart() ;
            // Both views are set VISIBLE again because a recycled row may have had them hidden for
            // a date-only reminder.
            dueDivider.setVisibility(View.VISIBLE);
            distanceLeft.setVisibility(View.VISIBLE);
            distanceLeft.setText(KMleft + " "  + UnitTools.getDistanceUnit());
        } else {
            dueDivider.setVisibility(View.GONE);
            distanceLeft.setVisibility(View.GONE);
        }

        // A past due date shows a negative count, for example "-3" followed by the days string.
        long dayDif = getDayDiff(itm.getDueDate()) ;
        daysLeft.setText(dayDif + " "  + con.getString(R.string.days));
        // 0 = ok, 1 = warning, 2 = error, 3 = expired
        switch (itm.getLastCheckResult()) {

            // Odd positions use the second shade of each pair and even positions the first. A
            // result outside 0 to 3 matches no case and leaves whatever background the recycled
            // row already had.
            case 2:
                if (position % 2 == 1)
                    rl.setBackgroundColor(errorColor2);
                else
                    rl.setBackgroundColor(errorColor1);
                break;
            case 1:
                if (position % 2 == 1)
                    rl.setBackgroundColor(warningColor2);
                else
                    rl.setBackgroundColor(warningColor1);
                break;
            case 3:
                if (position % 2 == 1)
                    rl.setBackgroundColor(expiredColor2);
                else
                    rl.setBackgroundColor(expiredColor1);
                break;
            case 0:
                if (position % 2 == 1)
                    rl.setBackgroundColor(oddDefaultColor);
                else
                    rl.setBackgroundColor(evenDefaultColor);
                break;
        }

        // The pattern is month/day/year in the default locale and time zone. The long due date is
        // accepted because DateFormat formats a Number as epoch milliseconds.
        Format formatter = new SimpleDateFormat("MM/dd/yyyy");
        dueDate.setText(formatter.format(itm.getDueDate()));
        return convertView;
    }

    @Override
    public VehicleNotification getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

}
