/*
 * Shows events fetched from the server for the filter view's dates, car, client, types and
 * statuses, with no local storage. Non-admin users get a fetch as soon as the view is created;
 * admins see nothing until they press a filter button. Both the done and show-all buttons send a
 * new request, and the car picker only updates the filter until then. Each response replaces the
 * list in place, is reversed, and is shown with the filter's date interval, while a progress
 * dialog shared through NotificationFragment covers the request.
 */
package ro.pellenex.pelleNex.Tabs;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

import ro.pellenex.pelleNex.Activity.CarSearchActivity;
import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.CustomViews.FilterView;
import ro.pellenex.pelleNex.Database.Types.Event;
import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.Fragments.NotificationFragment;
import ro.pellenex.pelleNex.Listadapters.EventsAdapter;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.ConnectionDetector;
import ro.pellenex.pelleNex.Tools.HttpReq;
import ro.pellenex.pelleNex.Tools.Interfaces.EventsFilterButtonClickListener;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.types.Car;

/**
 * Serves as both the car button's click listener and the filter view's button listener.
 */
public class EventsFragment extends Fragment implements View.OnClickListener, EventsFilterButtonClickListener{

    private FilterView filterView;
    private MyApplication myApplication;
    private ArrayList<Event> events;
    private EventsAdapter eventsAdapter;
    private ListView listView;
    private HttpReq mHttpReq;

    private MyTextView selectedCarText;

    /**
     * Request code for the car picker, matched in onActivityResult.
     */
    private static final int CAR_SEARCH = 12;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.fragment_events, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        filterView = getView().findViewById(R.id.filter_view);
        filterView.findViewById(R.id.car_filter).setOnClickListener(this);
        filterView.setEventsFilterButtonClickListener(this);

        selectedCarText = filterView.findViewById(R.id.selected_car);

        mHttpReq = new HttpReq(getActivity());
        myApplication = (MyApplication) getActivity().getApplicationContext();

        listView = getView().findViewById(R.id.events_list);
        events = new ArrayList<>();
        // The adapter holds this list instance, which the async task clears and refills in place
        // before notifying.
        eventsAdapter = new EventsAdapter(events, getActivity());
        listView.setAdapter(eventsAdapter);

        // For admins the list stays empty until a filter action starts a fetch.
        if (! myApplication.getCurrentUser().getAdmin()) {
            getEvents();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == CAR_SEARCH) {
            // A cancelled picker or a missing car leaves the filter as it was; no fetch happens
            // until the filter's buttons are pressed.
            if (resultCode == Activity.RESULT_OK) {
                Car selectedCar = (Car) intent.getSerializableExtra("car");
                if(selectedCar != null){
                    selectedCarText.setText(selectedCar.getNumber());
                    filterView.setCar(selectedCar);
                }
            }
        }
    }

    private void checkList(){
        // The list and the no-data view are shown exclusively, according to whether any events
        // exist.
        listView.setVisibility(events.size()>0 ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.nodata).setVisibility(events.size()>0? View.GONE : View.VISIBLE);
    }

    @Override
    public void showAllClick() {
        // Unlike the calendar screen, show-all and done go to the network every time.
        getEvents();
    }

    @Override
    public void cancelClick() {
        // not used
    }

    @Override
    public void doneClick() {
        getEvents();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.car_filter:
                Intent carSearch = new Intent(getActivity(), CarSearchActivity.class);
                carSearch.putExtra("return_car", true);
                startActivityForResult(carSearch, CAR_SEARCH);
                break;
            default:
                break;
        }
    }

    /** Get Events*/
    private class getEventsAsync extends AsyncTask<List<NameValuePair>, String, String> {

        @Override
        protected String doInBackground(List<NameValuePair>[] params) {
            // Sends the filter parameters through the application's shared HTTP client and returns
            // the raw response text.
            return mHttpReq.getData(myApplication.getHttpclient(), myApplication.link + "/Event/GetGridData?", params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // If the fragment was detached or its view destroyed while the request ran, only the
            // shared dialog is closed and no views are touched.
            if (getActivity() == null || getView() == null) {
                if (NotificationFragment.progressDialog.isShowing()) {
                    NotificationFragment.progressDialog.dismiss();
                }
                return;
            }
            events.clear();
            boolean isDemo = false;
            Preferences preferences = new Preferences(getActivity());
            String[] userInfo = preferences.getPrivateUserInfo();
            // Accounts named "demo" or "demoen" are flagged, and the flag is passed to each
            // event's parser.
            isDemo = (userInfo[0].equals("demo") || userInfo[0].equals("demoen"))? true: false;
            try {
                // A top-level JSON array is expected; any other shape goes to the catch block with
                // the list already cleared.
                JSONArray array = new JSONArray(result);
                for (int i = 0; i < array.length(); i++) {
                    Event event = Event.eventJSON_Parser(array.getJSONObject(i), isDemo);
                    events.add(event);
                }
                // The order in which the server returned the rows is reversed for display.
                Collections.reverse(events);
                // The adapter receives the date interval before it is notified, so rows are drawn
                // with the interval of this request's filter.
                eventsAdapter.setDateInterval(filterView.getDateInterval());
                eventsAdapter.notifyDataSetChanged();
                checkList();

            } catch (JSONException e) {
                e.printStackTrace();
                // The cleared list is still published, so a bad response shows the no-data view
                // instead of stale events.
                eventsAdapter.notifyDataSetChanged();
                checkList();
            }

            if (NotificationFragment.progressDialog.isShowing()) {
                NotificationFragment.progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created on first use if no other screen has made it yet, then shared
            // through the static field.
            if (NotificationFragment.progressDialog == null) {
                NotificationFragment.progressDialog = new MyDialog(getActivity());
            }
            if (! NotificationFragment.progressDialog.isShowing()) {
                NotificationFragment.progressDialog.show();
            }
        }
    }

    private void getEvents(){
        if (ConnectionDetector.isConnectingToInternet(getActivity())) {
            // Element 0 is sent as the start date and element 1 as the end date.
            String[] dates = filterView.getDates();
            int carID = filterView.getSelectedCarId();
            int clientID = filterView.getSelectedClientId();
            String types = filterView.getSelectedTypes();
            String statuses = filterView.getSelectedStatuses();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("fromDate", dates[0]));
            nameValuePairs.add(new BasicNameValuePair("toDate", dates[1]));
            nameValuePairs.add(new BasicNameValuePair("vehicleId", carID+""));
            nameValuePairs.add(new BasicNameValuePair("eventStatuses", statuses));
            nameValuePairs.add(new BasicNameValuePair("eventTypes", types));
            nameValuePairs.add(new BasicNameValuePair("clientId", clientID+""));
            // The parameter list is handed to the task, which reads it as params[0].
            new getEventsAsync().execute(nameValuePairs);
        }else {
            // When offline, a toast appears and the current list stays as it is.
            Toast.makeText(getActivity(), R.string.interneterror, Toast.LENGTH_SHORT).show();
        }
    }
}
