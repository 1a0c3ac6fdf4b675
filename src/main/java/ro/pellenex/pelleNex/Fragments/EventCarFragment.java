/*
 * Lets the user choose which vehicles an event type applies to, storing the choices per event
 * through EventVehicleDAO. Vehicles come either from the server, via the getList task calling
 * GetVehiclesByFilter, or from the list already cached in MyApplication. jsonParser turns a reply
 * into Car objects and caches them, copyList rebuilds the adapter's EventVehicle rows, and
 * refreshList marks the stored choices in the static selectedCars map. For non-admins the "all
 * cars" box is stored as a single ALL_VEHICLE row; for admins it switches between the full server
 * list and only the stored choices.
 */
package ro.pellenex.pelleNex.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.CustomFonts.MyEditText;
import ro.pellenex.pelleNex.Database.DAO.EventVehicleDAO;
import ro.pellenex.pelleNex.Database.Types.EventVehicle;
import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.Listadapters.EventCarAdapter;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.ConnectionDetector;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.Tools.Interfaces.RemoveButtonClickListener;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.types.Car;
import ro.pellenex.pelleNex.types.EventType;

/**
 * Also serves as the adapter's RemoveButtonClickListener, so row remove buttons report back
 * through onRemoveButtonClicked.
 */
public class EventCarFragment extends Fragment implements View.OnClickListener, RemoveButtonClickListener {
    /**
     * Set in onAttach and read by the DAO, the dialogs, the toasts and the application lookup, so
     * onAttach must run before onViewCreated.
     */
    public Context activity;
    private LinearLayout search, cancel;
    private MyEditText searchtext;
    private EventCarAdapter eventCarAdapter;
    private EventType eventType;
    private CheckBox allCarCheckBox;
    private RecyclerView eventCarRecyclerView;
    private EventVehicleDAO eventVehicleDAO;
    private ArrayList<EventVehicle> list;
    private MyApplication myapp;
    /**
     * Keys are vehicle ids and every value is 1. The map is replaced rather than cleared each time
     * it is rebuilt, and being static it outlives any one fragment instance.
     */
    public static Map<Integer, Integer> selectedCars;

    /**
     * The event type goes into the arguments bundle under "event_type", so it survives the
     * fragment being recreated; onCreate reads it back.
     */
    public static EventCarFragment newInstance(EventType eventType) {
        EventCarFragment fragment = new EventCarFragment();
        Bundle args = new Bundle();
        args.putSerializable("event_type", eventType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments eventType stays null, and every DAO call below uses its id, so the
        // fragment must be built through newInstance.
        if (getArguments() != null) {
            eventType = (EventType) getArguments().getSerializable("event_type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_car, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        eventVehicleDAO = EventVehicleDAO.initializeInstance(activity);
        list = new ArrayList<>();
        // The adapter holds this same list instance, and copyList and showSelectedCars change it
        // in place before notifying, so the field must not be reassigned.
        eventCarAdapter = new EventCarAdapter(list, activity, this);

        eventCarRecyclerView = getView().findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        eventCarRecyclerView.setLayoutManager(layoutManager);
        eventCarRecyclerView.setItemAnimator(new DefaultItemAnimator());
        eventCarRecyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        eventCarRecyclerView.setAdapter(eventCarAdapter);


        allCarCheckBox = getView().findViewById(R.id.all_car_checkBox);
        allCarCheckBox.setOnClickListener(this);
        search = getView().findViewById(R.id.search);
        search.setOnClickListener(this);
        cancel = getView().findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        searchtext = getView().findViewById(R.id.searchtext);
        // Any editor action, such as the keyboard's search or done key, runs search(); returning
        // false leaves the default editor handling in place.
        searchtext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search();
                return false;
            }
        });

        myapp = (MyApplication) activity.getApplicationContext();
        // Non-admins get the keyboard hidden and, when online, a list loaded from cache or server.
        // Admins only get the box checked, and setChecked does not fire the click listener, so no
        // request is sent here.
        if (!myapp.getCurrentUser().getAdmin()) {
            ((Activity) activity).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if (ConnectionDetector.isConnectingToInternet(activity)) {
                // A size of 0 means nothing is cached, so the stored filter is sent to the server
                // and also shown in the search box.
                if (myapp.getListSize() == 0) {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("filter", myapp.getListfilter()));
                    searchtext.setText(myapp.getListfilter());
                    new getList().execute(params);
                } else {
                    copyList(myapp.getList());
                    refreshList();
                }
            } else
                Toast.makeText(activity, getResources().getString(R.string.interneterror), Toast.LENGTH_LONG).show();
        } else {
            allCarCheckBox.setChecked(true);
        }
    }

    @Override
    public void onAttach(Context activity) {
        this.activity = activity;
        super.onAttach(activity);
    }

    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchtext.getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears the application's selected item (-1) before fetching with the typed filter; offline
     * it only shows a toast and sends nothing.
     */
    public void search() {
        List<NameValuePair> params = new ArrayList<>(1);
        params.add(new BasicNameValuePair("filter", searchtext.getText().toString()));
        myapp.setSelecteditem(-1);
        if (ConnectionDetector.isConnectingToInternet(activity)) {
            new getList().execute(params);
            hideKeyboard();
        } else
            Toast.makeText(activity, getResources().getString(R.string.interneterror), Toast.LENGTH_LONG).show();
    }

    @SuppressLint("StaticFieldLeak")
    private class getList extends AsyncTask<List<NameValuePair>, Boolean, String> {
        private MyDialog progress;

        @Override
        protected String doInBackground(List<NameValuePair>[] params) {
            return HttpRequests.getData(activity, myapp.link + "/Mobile/GetVehiclesByFilter?", params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (progress.isShowing())
                progress.dismiss();
            try {
                // A JSONException is printed and the shown list stays as it was, because parsing
                // fails before setList and copyList are reached.
                if (activity != null)
                    jsonParser(result, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // refreshList may have unchecked the box when no ALL_VEHICLE row is stored, so admins
            // get it re-checked after every load.
            if (myapp.getCurrentUser().getAdmin()) {
                allCarCheckBox.setChecked(true);
            }
        }

        @Override
        protected void onPreExecute() {
            progress = new MyDialog(getContext());
            progress.show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.all_car_checkBox:
                // CheckBox toggles itself before the click listener runs, so isChecked() already
                // holds the new state.
                if (allCarCheckBox.isChecked()) {
                    // For admins, checking reloads the full list with an empty filter. For
                    // non-admins, it replaces every stored row for the event with one ALL_VEHICLE
                    // row and empties selectedCars.
                    if (myapp.getCurrentUser().getAdmin()) {
                        ArrayList<NameValuePair> params = new ArrayList<>();
                        params.add(new BasicNameValuePair("filter", ""));
                        searchtext.setText("");
                        new getList().execute(params);
                    } else {
                        eventVehicleDAO.deleteAllEventVehicleByEventId(eventType.getId());
                        selectedCars = new HashMap<>();
                        EventVehicle vehicle = new EventVehicle();
                        vehicle.setEventId(eventType.getId());
                        vehicle.setVehicleId(EventVehicle.ALL_VEHICLE);
                        eventVehicleDAO.addEventVehicle(vehicle);
                    }
                } else {
                    // For admins, unchecking shows only the stored choices. For non-admins, it
                    // deletes every stored row for the event.
                    if (myapp.getCurrentUser().getAdmin()) {
                        showSelectedCars();
                    } else {
                        selectedCars = new HashMap<>();
                        eventVehicleDAO.deleteAllEventVehicleByEventId(eventType.getId());
                    }
                }
                // The adapter is told the final box state on every branch.
                eventCarAdapter.setAllCarSelected(allCarCheckBox.isChecked());
                break;
            // Clears the filter and reloads the full list; unlike search(), this path makes no
            // connection check and does not reset the selected item.
            case R.id.cancel:
                ArrayList<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("filter", ""));
                searchtext.setText("");
                new getList().execute(params);
                break;
            case R.id.search:
                ArrayList<NameValuePair> searchParams = new ArrayList<>();
                searchParams.add(new BasicNameValuePair("filter", searchtext.getText().toString()));
                new getList().execute(searchParams);
                break;
        }
    }

    /**
     * Clears the rows first so they mirror templist exactly, and an empty templist leaves no rows.
     * Each Car's name, plate and server id are copied, and every row is tied to this event.
     */
    private void copyList(ArrayList<Car> templist) {
        list.clear();
        for (int i = 0; i < templist.size(); i++) {
            Car temp = templist.get(i);
            EventVehicle vehicle = new EventVehicle();
            vehicle.setVehicleName(temp.getName());
            vehicle.setVehicleLicensePlate(temp.getNumber());
            vehicle.setVehicleId(temp.getServerId());
            vehicle.setEventId(eventType.getId());
            list.add(vehicle);
        }
    }

    /**
     * Expects an object with a "data" array. The keys I, N, L, D, S and ts are required, so one
     * missing key throws and aborts the whole parse. C, hh, hm, hr and hb are optional, and each
     * flag is true only for the value 1; for example "hh":2 gives false. The local list shadows
     * the field.
     */
    private void jsonParser(String result, Boolean allcars) throws JSONException {
        ArrayList<Car> list;
        Preferences pre = new Preferences(activity);
        list = new ArrayList<>();
        JSONObject jsonObj = new JSONObject(result);
        JSONArray carArray = jsonObj.getJSONArray("data");
        int length = carArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject temp = carArray.getJSONObject(i);
            Car car = new Car();
            car.setServerId(temp.getInt("I"));
            car.setName(temp.getString("N"));
            car.setNumber(temp.getString("L"));
            car.setDescription(temp.getString("D"));
            car.setStatus(temp.getInt("S"));
            car.setTemperatureSensor(temp.getInt("ts"));
            if (temp.has("C")) {
                car.setChat(temp.getInt("C"));
            }
            if (temp.has("hh"))
                car.setHasHuGo(temp.getInt("hh") == 1);
            if (temp.has("hm"))
                car.setRegisteredMA(temp.getInt("hm") == 1);
            if (temp.has("hr"))
                car.setRegisteredHuGo(temp.getInt("hr") == 1);
            if (temp.has("hb"))
                car.setBalanceStatus(temp.getInt("hb"));
            list.add(car);
        }
        // Caching the list in the application lets the next onViewCreated for a non-admin skip the
        // request.
        myapp.setList(list);
        copyList(list);
        refreshList();
        hideKeyboard();
    }

    /**
     * Rebuilds selectedCars from the rows stored for this event, and both the box and the
     * adapter's all-selected state follow whether an ALL_VEHICLE row is stored. For example,
     * stored ids 5 and ALL_VEHICLE give {5:1, ALL_VEHICLE:1} and a checked box.
     */
    private void refreshList() {
        EventVehicle eventVehicle;
        selectedCars = new HashMap<>();

        ArrayList<EventVehicle> temp = eventVehicleDAO.getAllEventVehicleByEventId(eventType.getId());
        for (int i = 0; i < temp.size(); i++) {
            eventVehicle = temp.get(i);
            selectedCars.put(eventVehicle.getVehicleId(), 1);
        }

        eventCarAdapter.setAllCarSelected(selectedCars.containsKey(EventVehicle.ALL_VEHICLE));
        allCarCheckBox.setChecked(selectedCars.containsKey(EventVehicle.ALL_VEHICLE));

        //load the new list
        eventCarAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the shown rows with the stored EventVehicle rows for this event and marks each of
     * them as selected.
     */
    private void showSelectedCars() {
        EventVehicle eventVehicle;
        ArrayList<EventVehicle> temp = eventVehicleDAO.getAllEventVehicleByEventId(eventType.getId());

        list.clear();
        list.addAll(temp);
        selectedCars = new HashMap<>();
        for (int i = 0; i < temp.size(); i++) {
            eventVehicle = temp.get(i);
            selectedCars.put(eventVehicle.getVehicleId(), 1);
        }
        //load the new list
        eventCarAdapter.notifyDataSetChanged();

        Toast.makeText(activity, getString(R.string.showing_selected_cars), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRemoveButtonClicked(int position, int vehicleId) {
        // Removing any single vehicle means "all cars" no longer holds, so the box and the rows
        // follow the stored selection.
        allCarCheckBox.setChecked(false);
        eventCarAdapter.setAllCarSelected(false);
    }
}
