/*
 * Provides a collapsible filter panel for vehicle notifications. Tapping the filter icon expands
 * the filter container and hides the header, and Cancel or Done collapses it again. The panel
 * holds one notification state chosen from six radio buttons, four status check boxes that are
 * saved to Preferences on Done, an optional car and, for admin users only, a client picked from an
 * autocomplete list. Picking a client clears the car and setting a car clears the client. Done
 * writes a summary into the header and calls doneClick; Show All resets every selection, saves all
 * statuses and calls showAllClick, after which callers read the selection through the getters.
 */
package ro.pellenex.pelleNex.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import ro.pellenex.pelleNex.CustomFonts.FontConstants;
import ro.pellenex.pelleNex.CustomFonts.MyEditText;
import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.Database.Types.Client;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.Interfaces.EventsFilterButtonClickListener;
import ro.pellenex.pelleNex.Tools.MultiTool;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.types.Car;

public class VehicleNotificationFilterView extends RelativeLayout implements View.OnClickListener {

    private ImageView filterButton;
    private ImageView carRemove;
    private LinearLayout filterContainer;
    private RelativeLayout clientContainer;
    private AutoCompleteTextView clientsSelector;
    private RelativeLayout filterHeader;
    private Button done;
    private Button showAll;
    private Button cancel;
    private MyTextView carText;
    /**
     * -1000 means no car is selected; removeCar, Show All and picking a client all reset it to
     * this value, and Done tests against it.
     */
    private int selectedCarId = -1000;
    /**
     * -1 means no client is selected; only admin users can change it, through the autocomplete
     * selector.
     */
    private int selectedClientId = -1;
    private MyTextView filterText;
    private Preferences preferences;
    private MyApplication myApplication;
    private Car selectedCar;

    private EventsFilterButtonClickListener eventsFilterButtonClickListener;

    /**
     * These three state arrays are parallel, so index i pairs a radio button with its label and
     * the value getSelectedState returns; active_state gives 0 and expired_state gives 4, so edits
     * must keep the same length and order.
     */
    private int [] notificationStateButtons = {R.id.all_state, R.id.active_state,
                                               R.id.inactive_state, R.id.resolved_state,
                                               R.id.cancelled_state, R.id.expired_state};
    private int [] notificationStateTexts = {R.string.all, R.string.active,
                                             R.string.inactive, R.string.resolved,
                                             R.string.cancelled, R.string.expired};
    /**
     * -1 stands for all states.
     */
    private int [] stateArray = {-1, 0, 1, 2, 3, 4};
    private int selectedState = -1;
    /**
     * Field initializers run in declaration order, so notificationStateTexts is already filled in
     * when this reads its first entry.
     */
    private int selectedStateText = notificationStateTexts[0];

    /**
     * Parallel to notificationStatuses: position i in the list from getSelectedStatuses and in the
     * saved preference refers to check box i.
     */
    private int [] notificationStatusButtons = {R.id.notification_status_ok,
                                                R.id.notification_status_warning,
                                                R.id.notification_status_overdue,
                                                R.id.notification_status_expired};
    private int [] notificationStatuses = {0, 1, 2, 3};

    public VehicleNotificationFilterView(Context context) {
        super(context);
        View.inflate(context, R.layout.vehicle_notification_filter_view, this);
        initView();
    }

    public VehicleNotificationFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.vehicle_notification_filter_view, this);
        initView();
    }

    public VehicleNotificationFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View.inflate(context, R.layout.vehicle_notification_filter_view, this);
        initView();
    }

    /**
     * Returns one label per client in list order, or null when there is no client list.
     */
    private String [] getClientStrings(ArrayList<Client> clients) {
        if (clients != null) {
            String[] clientStrings = new String[clients.size()];
            for (int i = 0; i < clients.size(); i++) {
                clientStrings[i] = clients.get(i).getLabel();
            }
            return clientStrings;
        }
        return null;
    }

    /**
     * Only changes visibility; every selection stays as it was, so Cancel keeps the state, client
     * and car.
     */
    private void hideFilterView() {
        filterHeader.setVisibility(VISIBLE);
        MultiTool.collapse(filterContainer, 0, getContext());
    }

    private void removeCar() {
        selectedCarId = -1000;
        carText.setText(R.string.selectcar);
        carRemove.setVisibility(GONE);
    }

    /**
     * The check boxes are reloaded from preferences each time the panel opens, so ticks changed
     * and then cancelled go back to the last saved set.
     */
    private void showFilterView() {
        MultiTool.expand(filterContainer, 0, getContext());
        filterHeader.setVisibility(GONE);

        initNotificationStatusCheckBoxes();
    }

    /**
     * Keeps exactly one state radio button checked by unchecking every other button. For example,
     * a viewId of resolved_state matches index 3, which sets selectedState to 2 and the label to
     * resolved.
     */
    public void checkedChanged(int viewId) {
        for (int i = 0; i < notificationStateButtons.length; i++) {
            int notificationStateButtonId = notificationStateButtons[i];
            if (notificationStateButtonId != viewId) {
                ((RadioButton) findViewById(notificationStateButtonId)).setChecked(false);
            } else {
                ((RadioButton) findViewById(notificationStateButtonId)).setChecked(true);
                selectedState = stateArray[i];
                selectedStateText = notificationStateTexts[i];
            }
        }
    }

    public String getFilterText() {
        MyEditText searchView = (MyEditText) findViewById(R.id.text_search);
        return searchView.getText().toString();
    }

    public int getSelectedCarId() {
        return selectedCarId;
    }

    public int getSelectedClientId() {
        return selectedClientId;
    }

    public int getSelectedState() {
        return selectedState;
    }

    /**
     * Always returns four entries, one per check box; with OK and overdue ticked the list is [0,
     * -1, 2, -1].
     */
    public ArrayList<Integer> getSelectedStatuses() {
        ArrayList<Integer> statuses = new ArrayList<>();
        for (int i = 0; i < notificationStatusButtons.length; i++) {
            if (((CheckBox)findViewById(notificationStatusButtons[i])).isChecked()) {
                statuses.add(notificationStatuses[i]);
            } else {
                // -1 marks an unchecked status
                statuses.add(-1);
            }
        }
        return statuses;
    }

    /**
     * Entry i of the saved list drives check box i, and any value above -1 ticks that box.
     */
    public void initNotificationStatusCheckBoxes() {
        ArrayList<Integer> selectedStatuses = preferences.getSelectedVehicleNotificationStatuses();
        for (int i = 0; i < selectedStatuses.size(); i++) {
            ((CheckBox) findViewById(notificationStatusButtons[i])).setChecked(selectedStatuses.get(i) > -1);
        }
    }

    public void initStateRadioButtons() {
        // The listener acts only when a button becomes checked, because checkedChanged unchecking
        // the other buttons also fires it with isChecked false.
        for (int notificationStateButton : notificationStateButtons) {
            ((RadioButton) findViewById(notificationStateButton)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkedChanged(buttonView.getId());
                    }
                }
            });
        }
    }

    /**
     * Must run after the layout is inflated, because every view here is looked up in it.
     */
    public void initView() {
        preferences = new Preferences(getContext());
        myApplication = (MyApplication) getContext().getApplicationContext();
        filterButton = (ImageView) findViewById(R.id.filter_button);
        filterButton.setOnClickListener(this);
        filterContainer = (LinearLayout) findViewById(R.id.filters_container);
        clientContainer = (RelativeLayout) findViewById(R.id.client_container);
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
        // Only admins get the client suggestions; a threshold of 1 shows matches after the first
        // typed character.
        if (myApplication.getCurrentUser().getAdmin()) {
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.client_item, getClientStrings(MyApplication.clients));
            clientsSelector.setAdapter(adapter);
            clientsSelector.setThreshold(1);
            clientsSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Matches on the text in the field rather than the list position, and the
                    // first client with an equal label wins; choosing a client drops any selected
                    // car.
                    String clientName = clientsSelector.getText().toString();
                    for (Client client : MyApplication.clients) {
                        if (client.getLabel().equals(clientName)) {
                            selectedClientId = client.getClientId();
                            selectedCarId = -1000;
                            carText.setText(R.string.selectcar);
                            break;
                        }
                    }
                }
            });
        }
        // Non-admin users never see the client picker, so selectedClientId stays -1 for them.
        clientContainer.setVisibility(myApplication.getCurrentUser().getAdmin() ? VISIBLE : GONE);
        filterHeader = (RelativeLayout) findViewById(R.id.filter_header);
        carText = (MyTextView) findViewById(R.id.selected_car);
        filterText = (MyTextView) findViewById(R.id.filter_text);
        filterText.setText(R.string.showing_all);
        carRemove = (ImageView) findViewById(R.id.remove_icon);
        carRemove.setOnClickListener(this);

        initStateRadioButtons();
        initNotificationStatusCheckBoxes();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filter_button:
                showFilterView();
                break;
            case R.id.cancel_button:
                hideFilterView();
                break;
            case R.id.done_button:
                // Sets the header summary by priority: an admin's chosen client first, then the
                // chosen car's number, and otherwise the label of the selected state.
                if (myApplication.getCurrentUser().getAdmin() && selectedClientId != -1) {
                    filterText.setText(clientsSelector.getText().toString());
                } else if (selectedCarId != -1000) {
                    // selectedCar is set together with selectedCarId in setCar.
                    filterText.setText(selectedCar.getNumber());
                } else {
                    filterText.setText(selectedStateText);
                }
                hideFilterView();

                // Statuses are saved only on Done, so Cancel leaves the stored set unchanged.
                preferences.setSelectedVehicleNotificationStatuses(getSelectedStatuses());
                if (eventsFilterButtonClickListener != null) {
                    eventsFilterButtonClickListener.doneClick();
                }
                break;
            case R.id.show_all_button:
                // Saving all four statuses is the same as every box being ticked, which is what
                // initNotificationStatusCheckBoxes shows the next time the panel opens.
                ArrayList<Integer> allStatuses = new ArrayList<>();
                for (int status : notificationStatuses) {
                    allStatuses.add(status);
                }
                preferences.setSelectedVehicleNotificationStatuses(allStatuses);
                hideFilterView();
                clientsSelector.setText("");
                selectedClientId = -1;
                selectedCarId = -1000;
                carText.setText(R.string.selectcar);
                filterText.setText(R.string.showing_all);
                // Checks the All button and sets selectedState back to -1.
                checkedChanged(R.id.all_state);
                if (eventsFilterButtonClickListener != null) {
                    eventsFilterButtonClickListener.showAllClick();
                }
                break;
            case R.id.remove_icon:
                removeCar();
                break;
        }
    }

    /**
     * Stores the car's server id and clears the client, so on Done the summary shows the car
     * number.
     */
    public void setCar(Car car) {
        selectedCarId = car.getServerId();
        clientsSelector.setText("");
        selectedClientId = -1;
        selectedCar = car;
        carRemove.setVisibility(VISIBLE);
    }

    /**
     * The listener is optional; when it is null, Done and Show All skip the callback.
     */
    public void setEventsFilterButtonClickListener(EventsFilterButtonClickListener eventsFilterButtonClickListener) {
        this.eventsFilterButtonClickListener = eventsFilterButtonClickListener;
    }
}
