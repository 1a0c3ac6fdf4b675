/*
 * Binds each Car in the list to one row of the chat car list: a status icon, the plate number, the
 * driver or car name, a Bluetooth icon, three message counters and the time of the last message.
 * getView reads everything from the Car at that position, so rows always mirror the current list
 * contents. The sign of the car status picks grayscale or full colour, and its absolute value
 * picks the icon. Background colour alternates by row parity unless the row index equals the
 * selected item. setList and setSelecteditem only store values and do not call
 * notifyDataSetChanged, so the caller must refresh the list.
 */
package ro.pellenex.pelleNex.Listadapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.DateUtils;
import ro.pellenex.pelleNex.types.Car;

/**
 * Class Represents the adapter for each item in the car list of the chat activity
 */
public class ChatCarListAdapter extends BaseAdapter {

    /**
     * Index of the highlighted row; -1 means no row is highlighted, because getView never receives
     * a negative position.
     */
    private int selecteditem = -1;
    private Context con;
    private MyTextView undeliveredMessages;
	private MyTextView unconfirmedMessages;
    /**
     * The list object that will be shown in the ListView.
     */
    private ArrayList<Car> list;

    private MyTextView unreadMessages;

    /**
     * Takes the old selecteditem each time setSelecteditem is called.
     */
    private int prevselecteditem = -1;
    /**
     * These view fields are reassigned on every getView call, so they hold the views of whichever
     * row was bound last.
     */
    private TextView number;
    private TextView name;
    private ImageView status;
    private RelativeLayout rl;
    private ImageView connectionStatus;
	private MyTextView lastMessageTime;


    public ChatCarListAdapter(ArrayList<Car> al, Context con) {
        this.con = con;
        list = al;
    }


    /**
     * Maps the absolute status to a label, so a locked car with status -2 still reads as moving; 0
     * and any value above 4 fall to the battery-off label.
     */
    private String getStringStatus(Car car) {
        String statusString;
        switch (java.lang.Math.abs(car.getStatus())) {
            case 1:
                statusString = con.getString(R.string.stationary);
                break;
            case 2:
                statusString = con.getString(R.string.moving);
                break;
            case 3:
                statusString = con.getString(R.string.notconnected);
                break;
            case 4:
                statusString = con.getString(R.string.parking);
                break;
            default:
                statusString = con.getString(R.string.batteryoff);
        }
        return statusString;
    }


    /**
     * Set the gray scale of the given image view
     *
     * @param imageView the view
     */
    public static void setLocked(ImageView imageView) {
        // Saturation 0 removes all colour, and alpha 128 out of 255 draws the icon at about half
        // opacity.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter grayColorFilter = new ColorMatrixColorFilter(matrix);
        imageView.setColorFilter(grayColorFilter);
        imageView.setAlpha(128);
    }

    /**
     * Sets the status view depending on the status of the car
     *
     * @param statusImage the view
     * @param car         the car
     */
    private void setStatusImage(ImageView statusImage, Car car){
        // A negative status marks a locked car and the absolute value gives its state, so -1 shows
        // the stationary icon grayed out while 1 shows it in full colour.
        if (car.getStatus() < 0) {
            //Car locked
            setLocked(statusImage);
        } else {
            //Car unlocked
            setUnlocked(statusImage);
        }

        // The default branch covers 0 and anything above 4, showing the warning icon.
        switch (java.lang.Math.abs(car.getStatus())) {
            case 1:
                statusImage.setImageResource(R.drawable.status_stationary);
                break;
            case 2:
                statusImage.setImageResource(R.drawable.status_moving);
                break;
            case 3:
                statusImage.setImageResource(R.drawable.status_notconnected);
                break;
            case 4:
                statusImage.setImageResource(R.drawable.status_stopped);
                break;
            default:
                statusImage.setImageResource(R.drawable.status_warning);
        }
    }

    /**
     * Set the full color of the given image view
     *
     * @param imageView the view
     */
    public static void setUnlocked(ImageView imageView) {
        // Both the filter and the alpha are reset because a recycled row may still carry the
        // grayed look of a locked car.
        imageView.setColorFilter(null);
        imageView.setAlpha(255);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0.
        return 0;
    }

    @SuppressLint("SetTextI18n")
    public View getView(int i, View view, ViewGroup parent) {
        // A recycled row is reused as is, so every field below must be set again on each call or
        // it keeps the previous car's value.
        if (view == null) {
            view = ((LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_car_chat, null);
        }
        Car car = list.get(i);

        number = view.findViewById(R.id.number);
        status = view.findViewById(R.id.status);
        name = view.findViewById(R.id.name);
        rl = view.findViewById(R.id.main);
        connectionStatus = view.findViewById(R.id.bt_status);


        unreadMessages = view.findViewById(R.id.unread_messages_text);
        undeliveredMessages = view.findViewById(R.id.undelivered_messages_text);
		unconfirmedMessages = view.findViewById(R.id.unconfirmed_messages_text);

        lastMessageTime = view.findViewById(R.id.last_message_time_text);

        setStatusImage(status, car);

        number.setText(car.getNumber());

        // Falls back to the car name only when the driver name is exactly the empty string.
        name.setText(car.getDriverName().equals("") ? car.getName() : car.getDriverName());

        // Only -1, 0 and 1 are handled; any other value leaves the icon and tint that the recycled
        // row already had.
        switch (car.getBtStatus()) {
            case -1:
                connectionStatus.setImageResource(R.drawable.ic_x);
                connectionStatus.setColorFilter(ContextCompat.getColor(con, R.color.light_text));
                break;
            case 0:
                connectionStatus.setImageResource(R.drawable.ic_bluetooth);
                connectionStatus.setColorFilter(ContextCompat.getColor(con, R.color.colorAccent_));
                break;
            case 1:
                connectionStatus.setImageResource(R.drawable.ic_bluetooth);
                connectionStatus.setColorFilter(ContextCompat.getColor(con, R.color.light_blue));
                break;
        }


        // Counts above 99 are shown as "99", so 150 displays as "99". A zero count hides the badge
        // with INVISIBLE, which keeps its space in the layout. The same rule applies to the two
        // counters below.
        unreadMessages.setText(car.getUnreadMessages() > 99 ? "99" : car.getUnreadMessages().toString());
        view.findViewById(R.id.unread_messages_container).setVisibility(car.getUnreadMessages() == 0 ? View.INVISIBLE : View.VISIBLE);

        undeliveredMessages.setText(car.getUnDeliveredMessages() > 99 ? "99" : car.getUnDeliveredMessages().toString());
        view.findViewById(R.id.undelivered_messages_container).setVisibility(car.getUnDeliveredMessages() == 0 ? View.INVISIBLE : View.VISIBLE);

		unconfirmedMessages.setText(car.getCarUnreadMessages() > 99 ? "99" : car.getCarUnreadMessages().toString());
		view.findViewById(R.id.unconfirmed_messages_container).setVisibility(car.getCarUnreadMessages() == 0 ? View.INVISIBLE : View.VISIBLE);

        // Even rows get the light background and odd rows stay transparent; the selection check
        // below runs afterwards so its colour wins.
        if (i % 2 == 1)
            rl.setBackgroundColor(Color.TRANSPARENT);
        else
            rl.setBackgroundColor(ContextCompat.getColor(con, R.color.white_percent));

        if (i == selecteditem) {
            rl.setBackgroundColor(ContextCompat.getColor(con, R.color.colorAccent_));
        }

		// The time format depends on how old the last message is
		switch (car.lastMessageAge()) {
			// The age bucket selects the format: -1 shows a dash, 0 the time of day, 1 the weekday
			// name and 2 the full date. Any other value leaves the recycled row's text unchanged.
			case -1:
				lastMessageTime.setText("-");
				break;
			case 0:
				lastMessageTime.setText(DateUtils.dateToString(car.getLastMessageTime(), "HH:mm"));
				break;
			case 1:
				lastMessageTime.setText(DateUtils.dateToString(car.getLastMessageTime(), "EE"));
				break;
			case 2:
				lastMessageTime.setText(DateUtils.dateToString(car.getLastMessageTime(), "yyyy.MM.dd"));
				break;
		}

        return view;
    }
    /**
     * Only swaps the reference; the ListView redraws after the caller calls notifyDataSetChanged.
     */
    public void setList(ArrayList<Car> list) {
        this.list = list;
    }

    /**
     * Stores the new index without refreshing, so the highlight moves only on the next redraw.
     */
    public void setSelecteditem(int item) {
        prevselecteditem = selecteditem;
        selecteditem = item;
    }
}
