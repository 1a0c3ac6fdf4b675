/*
 * Lists one client's vehicle notifications, which are fetched from the server, stored in a local
 * table and then filtered locally by car, text, the saved status set and the selected state. When
 * the view is created, a stored last-update time of 0 triggers a network fetch; any other value
 * shows that date in the title and reads the table directly. A fetch stores the rows, records the
 * time and the client, and then runs the same local read, so the displayed list always comes from
 * the table. Tapping a row opens a detail dialog, and the filter view's buttons and car picker
 * drive the reloads.
 */
package ro.pellenex.pelleNex.Tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.Activity.CarSearchActivity;
import ro.pellenex.pelleNex.CustomFonts.FontConstants;
import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.CustomViews.VehicleNotificationFilterView;
import ro.pellenex.pelleNex.Database.DAO.VehicleNotificationDAO;
import ro.pellenex.pelleNex.Database.Types.VehicleNotification;
import ro.pellenex.pelleNex.Fragments.NotificationFragment;
import ro.pellenex.pelleNex.Listadapters.VehicleNotificationAdapter;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.ConnectionDetector;
import ro.pellenex.pelleNex.Tools.HttpReq;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.Tools.Interfaces.EventsFilterButtonClickListener;
import ro.pellenex.pelleNex.Tools.Interfaces.FragmentTitleChangeListener;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.types.Car;

/**
 * Acts as the filter view's button listener and the car button's click listener, and owns the
 * list, the adapter and the table access for one screen.
 */
public class CalendarFragment extends Fragment implements View.OnClickListener, EventsFilterButtonClickListener {
    /**
     * The adapter is built on this list and item clicks index into it by position, so it is
     * cleared and refilled in place rather than replaced.
     */
    private ArrayList<VehicleNotification> vehicleNotifications;
    /**
     * Set in onAttach before any view callback, and used as the Context for requests, dialogs,
     * colors and preferences.
     */
    private Context activity;
    private HttpReq mHttpReq;
    private ListView listView;
    private VehicleNotificationAdapter vehicleNotificationAdapter;
    private MyApplication myApplication;
    private VehicleNotificationFilterView filterView;
    private MyTextView selectedCarText;
    private Preferences preferences;
    private LinearLayout noDataView;
    private VehicleNotificationDAO vehicleNotificationDAO;

    private FragmentTitleChangeListener fragmentTitleChangeListener;
    /**
     * Request code for the car picker, checked again in onActivityResult.
     */
    private static final int CAR_SEARCH = 12;

    @Override
    public void onAttach(Context activity) {
        // Stored before super.onAttach so the context is available to everything that follows in
        // the lifecycle.
        this.activity = activity;
        super.onAttach(activity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.fragment_calendar, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = getView().findViewById(R.id.vehicle_notification_list);
        mHttpReq = new HttpReq(activity);
        myApplication = (MyApplication) activity.getApplicationContext();
        vehicleNotifications = new ArrayList<>();
        // The adapter and the field share one list instance, which is what lets
        // notifyDataSetChanged pick up refills.
        vehicleNotificationAdapter = new VehicleNotificationAdapter(vehicleNotifications, activity);

        listView.setAdapter(vehicleNotificationAdapter);

        filterView = getView().findViewById(R.id.filter_view);
        filterView.findViewById(R.id.car_filter).setOnClickListener(this);
        filterView.setEventsFilterButtonClickListener(this);

        selectedCarText = filterView.findViewById(R.id.selected_car);
        noDataView = getView().findViewById(R.id.nodata);

        // The row position is used directly as an index into vehicleNotifications, so the list
        // must match what the adapter shows.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDetailedDialog(vehicleNotifications.get(position));
            }
        });

        preferences = new Preferences(activity);
        // Must be ready before either branch below, since both end in a table read.
        vehicleNotificationDAO = VehicleNotificationDAO.initializeInstance(activity);
        // A stored value of 0 is treated as never fetched, which forces a network load; otherwise
        // the cached rows are shown without contacting the server.
        if (preferences.getVehicleNotificationLastUpdate() == 0){
            getVehicleNotifications();
        } else {
            // The listener is set through a setter and may not be attached yet, in which case the
            // title is skipped.
            if (fragmentTitleChangeListener != null) {
                fragmentTitleChangeListener.changeTitle(getString(R.string.lastupdate) +
                        new SimpleDateFormat("dd/MM/yyyy").format(preferences.getVehicleNotificationLastUpdate()));
            }
            getVehicleNotificationsLocally();
        }
    }

    /**
     * Always goes to the network, regardless of the stored update time.
     */
    public void refresh(){
        getVehicleNotifications();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only an OK result with a non-null car updates the label and the filter; a cancelled
        // picker leaves the current car unchanged. The list is not reloaded here, because that
        // waits for the filter's done or show-all button.
        if (requestCode == CAR_SEARCH) {
            if (resultCode == Activity.RESULT_OK) {
                Car selectedCar = (Car) intent.getSerializableExtra("car");
                if (selectedCar != null) {
                    selectedCarText.setText(selectedCar.getNumber());
                    filterView.setCar(selectedCar);
                }
            }
        }
    }

    private void checkListSize(){
        showNoDataView(vehicleNotifications.size() <= 0);
    }

    private void showNoDataView(boolean showView){
        // The two views are shown exclusively: an empty list shows only the no-data view.
        noDataView.setVisibility(showView ? View.VISIBLE: View.GONE );
        listView.setVisibility(!showView ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showAllClick() {
        // Re-reads the table with whatever selection the filter view reports now, and refetches
        // only if the client differs from the stored one.
        getVehicleNotificationsLocally();
    }

    @Override
    public void cancelClick() {
        // not used
    }

    @Override
    public void doneClick() {
        getVehicleNotificationsLocally();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.car_filter:
                // The picked car comes back through onActivityResult as the "car" extra, under
                // request code CAR_SEARCH.
                Intent carSearch = new Intent(activity, CarSearchActivity.class);
                carSearch.putExtra("return_car", true);
                startActivityForResult(carSearch, CAR_SEARCH);
                break;
            default:
                break;
        }
    }

    /**
     * Because this can be called after onViewCreated, both title updates check the listener for
     * null.
     */
    public void setFragmentTitleChangeListener(FragmentTitleChangeListener fragmentTitleChangeListener) {
        this.fragmentTitleChangeListener = fragmentTitleChangeListener;
    }

    /** Get Vehicle notifications */
    private class getVehicleNotificationAsync extends AsyncTask<List<NameValuePair>, String, String> {

        @Override
        protected String doInBackground(List<NameValuePair>[] params) {
            // Runs off the main thread and returns the raw response text, which onPostExecute
            // parses on the main thread.
            return HttpRequests.POST(activity, myApplication.link + "/Vehicle/NotificationListJs", params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Clearing first means a parse failure leaves an empty list, so the catch block
                // shows the no-data view.
                vehicleNotifications.clear();
                JSONObject object = new JSONObject(result);
                // The response must be a JSON object holding an "Items" array; anything else lands
                // in the catch.
                JSONArray array = object.getJSONArray("Items");
                String[] userInfo = preferences.getPrivateUserInfo();
                // Accounts named "demo" or "demoen" are flagged, and the flag is passed to the
                // parser for every row.
                boolean isDemo = (userInfo[0].equals("demo") || userInfo[0].equals("demoen")) ? true : false;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject notification = array.getJSONObject(i);
                    VehicleNotification vehicleNotification = VehicleNotification.getVehicleNotificationFromJSON(notification, isDemo);
                    vehicleNotifications.add(vehicleNotification);
                }

                Calendar calendar = Calendar.getInstance();
                // The stored update time is ten minutes before now.
                calendar.add(Calendar.MINUTE, -10);
                // Reached only after a full successful parse, so a failed response leaves the
                // previous update time, or 0, in place.
                preferences.setVehicleNotificationLastUpdate(calendar.getTimeInMillis());
                if (fragmentTitleChangeListener != null) {
                    fragmentTitleChangeListener.changeTitle(activity.getString(R.string.lastupdate) +
                            new SimpleDateFormat("dd/MM/yyyy").format(preferences.getVehicleNotificationLastUpdate()));
                }

                // The rows are written to the table and then read back through the local filter,
                // so the car, text, status and state filters apply to freshly fetched data too.
                vehicleNotificationDAO.insertMultipleVehicleNotification(vehicleNotifications);
                getVehicleNotificationsLocally();
            } catch (JSONException e) {
                e.printStackTrace();
                vehicleNotificationAdapter.notifyDataSetChanged();
                checkListSize();
            }

            // Dismissed on both the success and the parse-failure paths, pairing with the show in
            // onPreExecute.
            if (NotificationFragment.progressDialog.isShowing()) {
                NotificationFragment.progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Checked so that a dialog already open is not shown a second time.
            if (!NotificationFragment.progressDialog.isShowing()) {
                NotificationFragment.progressDialog.show();
            }
        }
    }

    /**
     * Maps a check result to the dialog header color, for example 2 to the error color; 0 and any
     * unknown value fall back to the primary color.
     */
    private int getNotificationStatusColor(int notificationStatus){
        switch (notificationStatus){
            case 1:
                return ContextCompat.getColor(activity, R.color.warning_2);
            case 2:
                return ContextCompat.getColor(activity, R.color.error_2);
            case 3:
                return ContextCompat.getColor(activity, R.color.expired_2);
            case 0:
            default:
                return ContextCompat.getColor(activity, R.color.colorPrimary_);
        }
    }

    private void getVehicleNotifications(){
        // When offline, only a toast appears: the list, the stored time and the stored client stay
        // unchanged.
        if (ConnectionDetector.isConnectingToInternet(activity)) {
            int carID = filterView.getSelectedCarId();
            int clientID = filterView.getSelectedClientId();
            String textFilter = filterView.getFilterText();
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            // The server selects the client's rows; car and text filtering happen later on the
            // stored rows.
            nameValuePairs.add(new BasicNameValuePair("entityType", "1"));
            // Only the entity type and client are sent to the server.
            nameValuePairs.add(new BasicNameValuePair("clientId", clientID + ""));
            // Saved when the request is sent, so that the comparison in
            // getVehicleNotificationsLocally matches when onPostExecute calls back into it.
            preferences.setVehicleNotificationClientId(clientID);
            new getVehicleNotificationAsync().execute(nameValuePairs);
        } else {
            Toast.makeText(activity, R.string.interneterror, Toast.LENGTH_SHORT).show();
        }
    }

    private void getVehicleNotificationsLocally() {
        int carId = filterView.getSelectedCarId();
        int clientId = filterView.getSelectedClientId();
        int vehicleNotificationState = filterView.getSelectedState();
        ArrayList<Integer> states = preferences.getSelectedVehicleNotificationStatuses();
        String textFilter = filterView.getFilterText();
        // The table holds one client's rows (or all); picking another client fetches again.
        if (clientId != preferences.getVehicleNotificationClientId()) {
            // For example, if client 5 is selected while 3 is stored, this fetches with clientId 5
            // and stores 5. onPostExecute then calls back here, 5 equals 5, and the local
            // filtering runs, which prevents a fetch loop.
            getVehicleNotifications();
            return;
        }

        vehicleNotifications.clear();
        // Clears and refills the same list instance the adapter was built with, so
        // notifyDataSetChanged sees the new rows; assigning a new list would leave the adapter
        // showing the old one. The state (-1: any) is matched here.
        for (VehicleNotification n : vehicleNotificationDAO.getVehicleNotificationsByFilter(carId, clientId, textFilter, states))
            if (vehicleNotificationState == -1 || n.getState() == vehicleNotificationState)
                vehicleNotifications.add(n);
        // Notifies after the refill, then swaps between the list and the no-data view according to
        // the new size.
        vehicleNotificationAdapter.notifyDataSetChanged();
        this.checkListSize();
    }

    private void showDetailedDialog(VehicleNotification vehicleNotification){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // A new dialog view is inflated for every tap, so settings such as the red text colors
        // never carry over between rows.
        View view = inflater.inflate(R.layout.dialog_vehicle_notification, null);
        alertDialog.setView(view);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

        ((MyTextView) view.findViewById(R.id.name)).setText(vehicleNotification.getName());
        ((MyTextView) view.findViewById(R.id.license_plate)).setText(vehicleNotification.getLicensePlate());
        ((MyTextView) view.findViewById(R.id.remarks)).setText(vehicleNotification.getRemarks());
        ((MyTextView) view.findViewById(R.id.start_date)).setText(simpleDateFormat.format(vehicleNotification.getStartDate()));
        ((MyTextView) view.findViewById(R.id.due_date)).setText(simpleDateFormat.format(vehicleNotification.getDueDate()));
        ((MyTextView) view.findViewById(R.id.notice_days)).setText(vehicleNotification.getNotice_Days() + getString(R.string.days));

        // The distance fields apply only to the TYPE_LENGTH type; for other types the whole
        // distance block is hidden.
        if (vehicleNotification.getType() == VehicleNotification.TYPE_LENGTH) {
            ((MyTextView) view.findViewById(R.id.warn_km)).setText(vehicleNotification.getWarnAfter_KM() + "");
            ((MyTextView) view.findViewById(R.id.distance_since_start)).setText(vehicleNotification.getDistanceSinceStart() + "");

            // The distance turns red only when it strictly exceeds the threshold, for example
            // 10500 against a warning at 10000; exactly 10000 stays in the normal color.
            if (vehicleNotification.getDistanceSinceStart() > vehicleNotification.getWarnAfter_KM()) {
                ((MyTextView) view.findViewById(R.id.distance_since_start)).setTextColor(ContextCompat.getColor(activity, R.color.red));
            }
        } else {
            view.findViewById(R.id.distance_based_info).setVisibility(View.GONE);
        }

        ((MyTextView) view.findViewById(R.id.status)).setText(getStatusText(vehicleNotification.getState()));

        ((MyTextView) view.findViewById(R.id.created_on)).setText(simpleDateFormat.format(vehicleNotification.getCreatedOn()));
        ((MyTextView) view.findViewById(R.id.last_modified)).setText( vehicleNotification.getLastModified() > 0 ?
                simpleDateFormat.format(vehicleNotification.getLastModified()) : " - ");
        ((MyTextView) view.findViewById(R.id.last_notified)).setText( vehicleNotification.getLastNotified() > 0 ?
                simpleDateFormat.format(vehicleNotification.getLastNotified()) : " - ");

        // The button lives inside the custom layout, so its dismiss listener is attached after the
        // dialog is created below.
        Button doneButton = view.findViewById(R.id.done_button);
        doneButton.setTypeface(FontConstants.getfontNormal(activity));

        // The header color comes from the last check result, not from the state shown in the
        // status field.
        view.findViewById(R.id.dialog_header).setBackgroundColor(getNotificationStatusColor(vehicleNotification.getLastCheckResult()));

        // Midnight today is the cutoff: a due date earlier than today turns red, while one due
        // today does not.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        if (vehicleNotification.getDueDate() < calendar.getTimeInMillis()) {
            ((MyTextView) view.findViewById(R.id.due_date)).setTextColor(ContextCompat.getColor(activity, R.color.red));
        }

        // Created before the listener is attached so that the final reference can be captured and
        // dismissed from the button.
        final AlertDialog dialog = alertDialog.create();
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Returns a string resource id, which setText(int) resolves; 0 and any unknown state read as
     * active.
     */
    private int getStatusText(int state) {
        switch (state) {
            case 1:
                return R.string.inactive;
            case 2:
                return R.string.resolved;
            case 3:
                return R.string.cancelled;
            case 4:
                return R.string.expired;
            case 0:
            default:
                return R.string.active;
        }
    }
}
