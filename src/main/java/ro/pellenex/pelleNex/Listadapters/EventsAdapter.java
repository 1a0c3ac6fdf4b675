/*
 * Binds each Event to a row showing the plate, the type name, the value, start and end times, and
 * a one-letter coloured status badge. Type and status codes are turned into string resources by
 * indexing two fixed arrays. Times that fall inside the interval set by setDateInterval show only
 * hour and minute, and other times also show the date. setDateInterval must be called before any
 * row with a start or end date is bound.
 */
package ro.pellenex.pelleNex.Listadapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.Database.Types.Event;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.DateTool;

/**
 * Class Represents the adapter for each item in the events list
 */
public class EventsAdapter extends BaseAdapter {

    /**
     * Row at this index gets the accent background; -1 means none.
     */
    private int selecteditem = -1;
	private Context con;
    private MyTextView fromTime;
    private MyTextView name;
    private MyTextView number;
	/**
	 * The list object that will be shown in the ListView.
	 */
    private ArrayList<Event> list;
    private RelativeLayout rl;
	private MyTextView toTime;
	private MyTextView valueText;

    private int prevselecteditem = -1;
	/**
	 * Two calendars: index 0 is the interval start and index 1 the end, both inclusive. It must be
	 * set before getView binds a row with a non-empty date.
	 */
	private Calendar[] dateInterval;

	/**
	 * Indexed by status / 10 - 1, so status 10 uses index 0 and status 40 uses index 3.
	 */
	private int[] statusNameIds = {
			R.string.event_status_10,
			R.string.event_status_20,
			R.string.event_status_30,
			R.string.event_status_40
	};

	/**
	 * Indexed by type - 1, so event types 1 to 8 map to indexes 0 to 7; a type outside that range
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private int[] typeNameIds = {
			R.string.event_type_1,
			R.string.event_type_2,
			R.string.event_type_3,
			R.string.event_type_4,
			R.string.event_type_5,
			R.string.event_type_6,
			R.string.event_type_7,
			R.string.event_type_8
	};


    public EventsAdapter(ArrayList<Event> list, Context con) {
        this.con = con;
        this.list = list;
    }

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) {
		if (view == null) {
			view = ((LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_events, null);
		}
		Event e = list.get(i);

		number = view.findViewById(R.id.number);
		name = view.findViewById(R.id.name);
		rl = view.findViewById(R.id.main);
		fromTime = view.findViewById(R.id.from_time);
		toTime = view.findViewById(R.id.to_time);
		valueText = view.findViewById(R.id.value_text);
		// Visibility is restored first because a recycled row may have hidden these views for an
		// event without dates.
		fromTime.setVisibility(View.VISIBLE);
		toTime.setVisibility(View.VISIBLE);

		number.setText(e.getCarLicensePlate());

		name.setText(typeNameIds[e.getEventType() - 1]);

		// Concatenating with "" turns the value into its text form.
		valueText.setText(e.getValue() + "");

		if (i % 2 == 1)
			rl.setBackgroundColor(Color.TRANSPARENT);
		else
			rl.setBackgroundColor(ContextCompat.getColor(con, R.color.white_percent));

		if (i == selecteditem) {
			rl.setBackgroundColor(ContextCompat.getColor(con, R.color.colorAccent_));
		}

		// Both formats use the device's default locale and time zone.
		DateFormat dfTime = new SimpleDateFormat("HH:mm");
		DateFormat dfDate = new SimpleDateFormat("HH:mm(yyyy-MM-dd)");

		// A null or empty start date hides the field. Otherwise the time from DateTool.getGMTTime
		// is compared with the interval: inside it shows like "14:05", outside it adds the date in
		// parentheses.
		if (e.getStartDate() != null && !e.getStartDate().equals("")) {
			long gmtTime = DateTool.getGMTTime(e.getStartDate());
			Calendar startCalendar = new GregorianCalendar();
			startCalendar.setTimeInMillis(gmtTime);
			if (startCalendar.getTimeInMillis() >= dateInterval[0].getTimeInMillis() &&
					startCalendar.getTimeInMillis() <= dateInterval[1].getTimeInMillis())
				fromTime.setText(dfTime.format(startCalendar.getTime()));
			else
				fromTime.setText(dfDate.format(startCalendar.getTime()));
		} else
			fromTime.setVisibility(View.GONE);

		// Same rule as the start time, applied to the end date.
		if (e.getEndDate() != null && !e.getEndDate().equals("")) {
			long gmtTime = DateTool.getGMTTime(e.getEndDate());
			Calendar endCalendar = new GregorianCalendar();
			endCalendar.setTimeInMillis(gmtTime);
			if (endCalendar.getTimeInMillis() >= dateInterval[0].getTimeInMillis() &&
					endCalendar.getTimeInMillis() <= dateInterval[1].getTimeInMillis())
				toTime.setText(dfTime.format(endCalendar.getTime()));
		else
			toTime.setText(dfDate.format(endCalendar.getTime()));
		} else
			toTime.setVisibility(View.GONE);

		TextView balanceText = view.findViewById(R.id.balance_text);
		LinearLayout balanceLayout = view.findViewById(R.id.balancelayout);
		LinearLayout balanceView = view.findViewById(R.id.balance);
		// Shows the first letter of the status label in upper case. The index uses integer
		// division, so status 25 uses the same label as 20, and an empty label makes substring
		// throw.
		balanceText.setText(con.getString(statusNameIds[(e.getEventStatus() / 10) - 1]).substring(0,1).toUpperCase());
		// Only 10, 20, 30 and 40 set a colour; any other status leaves the background the recycled
		// row already had.
		switch (e.getEventStatus()) {
			case 40:
				balanceView.setBackgroundColor(ContextCompat.getColor(con, R.color.event_dismissed));
				break;
			case 30:
				balanceView.setBackgroundColor(ContextCompat.getColor(con, R.color.event_to_check));
				break;
			case 20:
				balanceView.setBackgroundColor(ContextCompat.getColor(con, R.color.event_confirmed));
				break;
			case 10:
				balanceView.setBackgroundColor(ContextCompat.getColor(con, R.color.event_suspect));
				break;
		}

		return view;
	}

	/**
	 * Stores the array reference, so later changes to those calendars affect rows bound
	 * afterwards.
	 */
	public void setDateInterval(Calendar[] dates){
		this.dateInterval = dates;
	}

	/**
	 * Only swaps the reference; the caller must call notifyDataSetChanged to redraw.
	 */
	public void setList(ArrayList<Event> list) {
		this.list = list;
	}

	/**
	 * Returns the Event at that index and throws IndexOutOfBoundsException outside the list's
	 * range.
	 */
	public Event getItem(int location) {
		return list.get(location);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}
}
