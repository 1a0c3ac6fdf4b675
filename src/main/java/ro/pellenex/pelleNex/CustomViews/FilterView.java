/*
 * A collapsible filter panel for events: a header with a filter button expands a container holding
 * status and type checkboxes, a day picker, a car slot and, for admin users, a client search box.
 * Selections start from Preferences and are saved back there; the day is saved as soon as it is
 * picked, and the checkbox sets are saved when getSelectedStatuses and getSelectedTypes are
 * called. Done and Show all collapse the panel, rewrite the summary label and notify the
 * registered EventsFilterButtonClickListener. Public getters expose the date range, the car and
 * client ids and the selection strings. Car and client exclude each other, and -1000 means none.
 */
package ro.pellenex.pelleNex.CustomViews;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import ro.pellenex.pelleNex.CustomFonts.FontConstants;
import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.Database.Types.Client;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.DialogHelper;
import ro.pellenex.pelleNex.Tools.Interfaces.EventsFilterButtonClickListener;
import ro.pellenex.pelleNex.Tools.MultiTool;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.types.Car;

public class FilterView extends RelativeLayout implements View.OnClickListener {
    private LinearLayout filterContainer;
    private ImageView filterButton;
    private Button done;
    private Button showAll;
    private Button cancel;
    private CheckBox status_10;
    private CheckBox status_20;
    private CheckBox status_30;
    private CheckBox status_40;
    private CheckBox type_1;
    private CheckBox type_2;
    private CheckBox type_3;
    private CheckBox type_4;
    private CheckBox type_5;
    private CheckBox type_6;
    private CheckBox type_7;
    private CheckBox type_8;

    /**
     * Index i holds the box for status (i+1)*10, so status 30 sits at index 2; initEventStatuses
     * and getSelectedStatuses both rely on this order.
     */
    private CheckBox[] event_statuses;
    /**
     * Index i holds the box for event type i+1.
     */
    private CheckBox[] event_types;
    private RelativeLayout filterHeader;
    private RelativeLayout dateLayout;
    private ImageView carRemove;
    private MyTextView carText;
    private MyTextView dateText;
    private MyTextView filterText;
    private Car selectedCar;

    private Preferences preferences;
    private MyApplication myApplication;
    /**
     * Local-time "yyyy-M-d-H-m-s" forms of the range most recently built by getDates.
     */
    private String startDate;
    private String endDate;
    private EventsFilterButtonClickListener eventsFilterButtonClickListener;
    /**
     * -1000 marks that no car is selected; setCar and removeCar write it, and Done compares
     * against it.
     */
    private int selectedCarId=-1000;
    private AutoCompleteTextView clientsSelector;
    /**
     * -1000 marks that no client is selected; the client item click sets it, and setCar and Show
     * all reset it.
     */
    private int selectedClientId=-1000;
    private RelativeLayout clientContainer;

    /**
     * Each constructor inflates filter_view into this layout before initView, because initView
     * looks up every child view by id.
     */
    public FilterView(Context context) {
        super(context);
        inflate(context, R.layout.filter_view, this);
        initView();
    }

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.filter_view, this);
        initView();
    }

    public FilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.filter_view, this);
        initView();
    }

    /**
     * Offers seven choices whose index is also the number of days back: 0 is today, 1 is
     * yesterday, and 2 to 6 are dated. Picking one saves the index at once, so Cancel on the panel
     * does not undo it. The summary label changes only on Done or Show all.
     */
    private void dateSelectorDialog() {
        final String[] days = new String[7];

        days[0] = getContext().getString(R.string.today);
        days[1] = getContext().getString(R.string.yesterday);
        for (int i = 2; i < 7; i++) {
            days[i] = getDisplayDate(i);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(getContext().getString(R.string.selectdate));


        // The stored day number preselects the matching row.
        dialogBuilder.setSingleChoiceItems(days, preferences.getNotificationDayNumber(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dateText.setText(days[which]);
                preferences.setNotificationDayNumber(which);
                dialog.dismiss();
            }

        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.create().show();
    }

    /**
     * Returns the client labels in list order, so adapter positions line up with
     * MyApplication.clients; a null list gives null.
     */
    private String[] getClientStrings(ArrayList<Client> clients) {
        if (clients!=null){
            String[] output= new String[clients.size()];
            for (int i=0;i<clients.size();i++){
                output[i]=clients.get(i).getLabel();
            }
            return output;
        }else{
            return null;
        }

    }

    /**
     * Turns a days-back number into a label. For 2 and up, it takes today at 00:01 local time,
     * steps back that many days and formats the result with the localized dateformat string; for
     * example, 3 gives the date three days before today.
     */
    private String getDisplayDate(int dateNumber) {
        String output = "";
        switch (dateNumber) {
            case 0: {
                output = getContext().getString(R.string.today);
                break;
            }
            case 1: {
                output = getContext().getString(R.string.yesterday);
                break;
            }

            default: {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 1);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.add(Calendar.DAY_OF_MONTH, -dateNumber);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getContext().getString(R.string.dateformat));
                output = simpleDateFormat.format(calendar.getTime());
                break;
            }
        }
        return output;
    }

    /**
     * Shows the header again and animates the container closed through MultiTool; showFilterView
     * does the reverse.
     */
    private void hideFilterView() {
        filterHeader.setVisibility(VISIBLE);
        MultiTool.collapse(filterContainer, 0, getContext());
    }

    /**
     * Stored statuses map to index status / 10 - 1, so 10 checks index 0 and 40 checks index 3;
     * each stored value is expected to be 10, 20, 30 or 40.
     */
    private void initEventStatuses() {
        status_10 = (CheckBox) findViewById(R.id.event_status_10);
        status_20 = (CheckBox) findViewById(R.id.event_status_20);
        status_30 = (CheckBox) findViewById(R.id.event_status_30);
        status_40 = (CheckBox) findViewById(R.id.event_status_40);
        event_statuses = new CheckBox[]{status_10, status_20, status_30, status_40};

        ArrayList<Integer> selectedTypes = preferences.getSelectedEventStatuses();
        for (int status : selectedTypes) {
            event_statuses[(status / 10) - 1].setChecked(true);

        }


    }

    private void initEventTypes() {
        type_1 = (CheckBox) findViewById(R.id.event_type_1);
        type_2 = (CheckBox) findViewById(R.id.event_type_2);
        type_3 = (CheckBox) findViewById(R.id.event_type_3);
        type_4 = (CheckBox) findViewById(R.id.event_type_4);
        type_5 = (CheckBox) findViewById(R.id.event_type_5);
        type_6 = (CheckBox) findViewById(R.id.event_type_6);
        type_7 = (CheckBox) findViewById(R.id.event_type_7);
        type_8 = (CheckBox) findViewById(R.id.event_type_8);

        event_types = new CheckBox[]{type_1, type_2, type_3, type_4, type_5, type_6, type_7, type_8};

        ArrayList<Integer> availableTypes = preferences.getAvailableEventTypes();
        // Each type in the available list makes box type-1 visible; a type above 8 fails the bound
        // check and is skipped.
        for (int type : availableTypes) {
            int typeId = type - 1;
            if (typeId < event_types.length) {
                event_types[typeId].setVisibility(View.VISIBLE);
            }
        }


        // Stored selected types are checked through the same type - 1 index.
        ArrayList<Integer> selectedTypes = preferences.getSelectedEventTypes();
        for (int type : selectedTypes) {
            int typeId = type - 1;
            if (typeId < event_types.length) {
                event_types[typeId].setChecked(true);
            }
        }

    }

    /**
     * Resets the car to none and hides the remove icon. selectedCar keeps its old object, but the
     * code reads it only while the id is set.
     */
    private void removeCar() {
        selectedCarId=-1000;
        carText.setText(R.string.selectcar);
        carRemove.setVisibility(GONE);
    }

    private void showFilterView() {
        MultiTool.expand(filterContainer, 0, getContext());
        filterHeader.setVisibility(GONE);
    }

    /**
     * Builds local-time bounds: for day number n, the start is midnight n days ago and the end is
     * 23:59:00 on that same day. Setting MINUTE to -1 at hour 0 rolls back to 23:59 of the
     * previous day under the lenient Calendar, and adding 1 - n days lands on day n; for example,
     * n = 2 gives the day before yesterday, 00:00 to 23:59.
     */
    public Calendar[] getDateInterval() {
        int dateNumber = preferences.getNotificationDayNumber();
        Calendar start = Calendar.getInstance();
        // Day number -1 switches the start to a rolling window that begins 30 minutes before now.
        if (dateNumber==-1){
            start.setTimeInMillis(start.getTimeInMillis()-(30*60*1000));
        }else {
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            start.add(Calendar.DAY_OF_MONTH, 0 - dateNumber);
        }


        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, -1);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        end.add(Calendar.DAY_OF_MONTH, 1 - dateNumber);

        return new Calendar[]{start, end};
    }

    /**
     * previewDateFrom works out to -dateNumber, so the start is local midnight that many days back
     * and the end is 23:59 on that day. Both strings are printed in UTC, so in a UTC+2 zone
     * yesterday's range prints as 22:00 two days back to 21:59 yesterday. The local-time forms are
     * also stored in startDate and endDate.
     */
    public String[] getDates() {

        int dateNumber = preferences.getNotificationDayNumber();

        String[] output = new String[2];


        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        int previewDateFrom = ((0 - dateNumber) + 1);
        previewDateFrom--;
        start.add(Calendar.DAY_OF_MONTH, previewDateFrom);
        output[0] = simpleDateFormat.format(start.getTime());


        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, -1);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        end.add(Calendar.DAY_OF_MONTH, previewDateFrom + 1);
        output[1] = simpleDateFormat.format(end.getTime());

        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-M-d-H-m-s");
        startDate = simpleDateFormat2.format(start.getTime());
        endDate = simpleDateFormat2.format(end.getTime());


        return output;
    }

    public int getSelectedCarId() {
        return selectedCarId;
    }

    public int getSelectedClientId() {
        return selectedClientId;
    }

    /**
     * Joins the checked status codes with "|"; for example, boxes 0 and 2 give "10|30".
     * replaceFirst drops the leading separator, and no checked box gives an empty string. The
     * result is also written to preferences, so calling this saves the current selection.
     */
    public String getSelectedStatuses() {
        String selectedStatuses = "";
        for (int i = 0; i < event_statuses.length; i++) {
            if (event_statuses[i].isChecked()) {
                // (i + 1) + "0" concatenates as text, so i = 1 becomes "20".
                selectedStatuses += "|" + ((i + 1) + "0");
            }
        }
        selectedStatuses=selectedStatuses.replaceFirst("\\|","");
        preferences.setSelectedEventStatuses(selectedStatuses);
        return selectedStatuses;
    }

    /**
     * Uses the same pattern with type numbers i + 1, giving for example "1|4", and also saves the
     * result to preferences.
     */
    public String getSelectedTypes() {
        String selectedTypes = "";
        for (int i = 0; i < event_types.length; i++) {
            if (event_types[i].isChecked()) {
                selectedTypes += "|" + (i + 1);
            }
        }
        selectedTypes=selectedTypes.replaceFirst("\\|","");
        preferences.setSelectedEventTypes(selectedTypes);
        return selectedTypes;
    }

    public void initView() {
        // Preferences must exist before initEventTypes and initEventStatuses, which read stored
        // selections from it.
        preferences = new Preferences(getContext());
        myApplication = (MyApplication) getContext().getApplicationContext();
        filterButton = (ImageView) findViewById(R.id.filter_button);
        filterButton.setOnClickListener(this);
        filterContainer = (LinearLayout) findViewById(R.id.filters_container);
        clientContainer =(RelativeLayout) findViewById(R.id.client_container);
        carRemove = (ImageView) findViewById(R.id.remove_icon);
        carRemove.setOnClickListener(this);

        initEventTypes();
        initEventStatuses();

        // A separate Typeface is loaded from assets for each checkbox and button.
        CheckBox[] checkBoxes = event_statuses;
        for (CheckBox checkBox : checkBoxes) {
            checkBox.setTypeface(FontConstants.getfontNormal(getContext()));
        }

        checkBoxes = event_types;
        for (CheckBox checkBox : checkBoxes) {
            checkBox.setTypeface(FontConstants.getfontNormal(getContext()));
        }


        done = (Button) findViewById(R.id.done_button);
        showAll = (Button) findViewById(R.id.show_all_button);
        cancel = (Button) findViewById(R.id.cancel_button);
        cancel.setOnClickListener(this);
        cancel.setTypeface(FontConstants.getfontNormal(getContext()));
        done.setTypeface(FontConstants.getfontNormal(getContext()));
        showAll.setTypeface(FontConstants.getfontNormal(getContext()));
        done.setOnClickListener(this);
        showAll.setOnClickListener(this);

        clientsSelector = (AutoCompleteTextView) findViewById(R.id.client_selector);
        // Only admins get a client adapter and the click handler; for other users the selector
        // stays unwired and its container is hidden.
        if (myApplication.getCurrentUser().getAdmin()){

            ArrayAdapter<String> langAdapter = new ArrayAdapter<>(getContext(), R.layout.client_item,getClientStrings(MyApplication.clients));
            clientsSelector.setAdapter(langAdapter);
            clientsSelector.setThreshold(1);
            clientsSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // Match the selected label back to its client
                    String selection = clientsSelector.getText().toString();

                    // Compares the text in the box with each client label; the first equal label
                    // wins, and choosing a client clears any car.
                    for (Client client:MyApplication.clients){
                        if (client.getLabel().equals(selection)){
                            selectedClientId=client.getClientId();
                            removeCar();
                            break;
                        }
                    }
                }
            });
        }

        // INVISIBLE rather than GONE keeps the container's space in the layout.
        clientContainer.setVisibility(myApplication.getCurrentUser().getAdmin()?VISIBLE:INVISIBLE);




        filterHeader = (RelativeLayout) findViewById(R.id.filter_header);
        dateText = (MyTextView) findViewById(R.id.date);
        dateText.setText(getDisplayDate(preferences.getNotificationDayNumber()));
        dateLayout = (RelativeLayout) findViewById(R.id.datelayout);
        dateLayout.setOnClickListener(this);
        carText = (MyTextView) findViewById(R.id.selected_car);
        filterText = (MyTextView) findViewById(R.id.filter_text);

        // Admins start with a prompt to pick a client or a car; other users see the stored day's
        // label.
        if (myApplication.getCurrentUser().getAdmin()){
            filterText.setText(R.string.select_client_or_car);
        }else{
            filterText.setText(getDisplayDate(preferences.getNotificationDayNumber()));
        }

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.show_all_button: {
                // Show all drops the car and the client, as the calendar's filter does.
                removeCar();
                clientsSelector.setText("");
                selectedClientId=-1000;
                filterText.setText(getDisplayDate(preferences.getNotificationDayNumber()));
                hideFilterView();
                if (eventsFilterButtonClickListener != null) {
                    eventsFilterButtonClickListener.showAllClick();
                }
                break;
            }
            case R.id.done_button: {
                // An admin must pick a car or a client before Done is accepted; otherwise a
                // message dialog appears and the panel stays open.
                if (myApplication.getCurrentUser().getAdmin()&&(selectedCarId==-1000&&selectedClientId==-1000)){
                    DialogHelper.showMessageDialog(R.string.select_client_or_car,R.string.not_selected,getContext());
                }else {
                    // The summary shows the client label, else the car number, else just the day.
                    // The car branch reads selectedCar, which setCar fills together with the id.
                    if (myApplication.getCurrentUser().getAdmin()&&selectedClientId!=-1000){
                        filterText.setText(clientsSelector.getText().toString()+" - " + getDisplayDate(preferences.getNotificationDayNumber()));
                    }else {
                        if (selectedCarId!=-1000){
                            filterText.setText(selectedCar.getNumber()+" - " + getDisplayDate(preferences.getNotificationDayNumber()));
                        }else{
                            filterText.setText(getDisplayDate(preferences.getNotificationDayNumber()));
                        }
                    }
                    hideFilterView();
                    if (eventsFilterButtonClickListener != null) {
                        eventsFilterButtonClickListener.doneClick();
                    }
                }

                break;
            }

            // Cancel only collapses the panel; checkbox changes stay in the boxes, and the day
            // choice is already saved.
            case R.id.cancel_button: {
                hideFilterView();
                break;
            }
            case R.id.filter_button: {
                showFilterView();
                break;
            }

            case R.id.datelayout: {
                dateSelectorDialog();
                break;
            }

            case R.id.remove_icon: {
                removeCar();
                break;
            }
        }
    }

    /**
     * Selecting a car clears any client, keeping the two selections exclusive; the car stays until
     * removeCar, Show all or a client pick.
     */
    public void setCar(Car car) {
        selectedCarId=car.getServerId();
        clientsSelector.setText("");
        selectedClientId=-1000;
        this.selectedCar = car;
        carRemove.setVisibility(VISIBLE);
    }

    /**
     * Receives doneClick and showAllClick; with no listener set, those buttons still update the
     * panel.
     */
    public void setEventsFilterButtonClickListener(EventsFilterButtonClickListener eventsFilterButtonClickListener) {
        this.eventsFilterButtonClickListener = eventsFilterButtonClickListener;
    }

}
