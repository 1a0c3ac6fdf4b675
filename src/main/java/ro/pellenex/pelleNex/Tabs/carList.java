/*
 * Lists vehicles fetched from the server's GetVehiclesByFilter endpoint for CarSearchActivity,
 * with a search box, a cancel button that clears the filter, and behavior set by a mode passed
 * through newInstance. Two AsyncTasks post the filter and hand the JSON reply to jsonParser:
 * getList replaces the shown list, while refreshList compares the reply with the list cached in
 * MyApplication and redraws only when key fields differ. The filter, the cached list and the
 * selected row are kept in MyApplication, so reopening the fragment can show the cached rows at
 * once and refresh them in the background. In single-select mode a tap returns the car to the
 * activity; in multi-select mode checking a row saves it through CarDao.
 */
package ro.pellenex.pelleNex.Tabs;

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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.Activity.CarSearchActivity;
import ro.pellenex.pelleNex.CustomFonts.MyEditText;
import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.Database.DAO.CarDao;
import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.Listadapters.carListAdapter;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.ConnectionDetector;
import ro.pellenex.pelleNex.Tools.HttpReq;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.Tools.Interfaces.ListItemCheckedChangeListener;
import ro.pellenex.pelleNex.Tools.MultiTool;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.types.Car;

public class carList extends Fragment implements ListItemCheckedChangeListener {

    /**
     * Mode values are read in onCreateView and passed to carListAdapter; this class itself
     * branches on ONE_CAR_SELECT_MODE and MULTIPLE_CAR_SELECT_MODE.
     */
    public static final int ONE_CAR_SELECT_MODE = 15;
    public static final int MULTIPLE_CAR_SELECT_MODE = 16;
    public static final int SELECTED_CAR_LIST_MODE = 17;
    public static final int MULTIPLE_CAR_RETURN_MODE = 18;

    private String TAG = "carList";
    private Context activity;
    private carListAdapter myAdapter;
    private ArrayList<Car> list;
    private ArrayList<Car> prevlist;
    private ListView carlist;
    private LinearLayout search;
    private LinearLayout cancel;
    private LinearLayout nodata;
    public MyEditText searchtext;
    private MyTextView noDataText;
    private LocalBroadcastManager lbm;
    private HttpClient httpclient;
    private HttpReq httpreq;
    private Preferences preferences;
    private MyApplication myapp;
    private CarDao carDao;
    /**
     * Index of the highlighted row, where -1 means none. It is loaded from, and reset together
     * with, the copy kept in MyApplication.
     */
    private int selectedItem = -1;
    private int mode = ONE_CAR_SELECT_MODE;

    /**
     * Copies into the existing list instead of assigning a new one, because myAdapter was built
     * around this instance.
     */
    private void copyList(ArrayList<Car> templist) {
        list.clear();
        list.addAll(templist);
    }

    /**
     * Parses a reply of the form {"data":[...]} into Car objects, one per array element. With
     * refresh false, the rows always replace the list. With refresh true, they replace it only
     * when they differ from the list cached in MyApplication. A missing required key or malformed
     * text throws JSONException to the caller.
     */
    private void jsonParser(String result, Boolean refresh) throws JSONException {
        Boolean changed = false;
        ArrayList<Car> templist = new ArrayList<>();
        JSONObject jObject = new JSONObject(result);
        JSONArray jArray = jObject.getJSONArray("data");
        for (int i = 0; i < jArray.length(); i++) {
            JSONObject oneObject = jArray.getJSONObject(i);
            Car car = new Car();

            car.setServerId(oneObject.getInt("I"));
            car.setName(oneObject.getString("N"));

            String licence_plate = oneObject.getString("L");
            String b = preferences.getPrivateUserInfo()[0];

            car.setNumber(licence_plate);
            car.setDescription(oneObject.getString("D"));
            car.setStatus(oneObject.getInt("S"));
            car.setTemperatureSensor(oneObject.getInt("ts"));
            if (oneObject.has("C")) {
                car.setChat(oneObject.getInt("C"));
            }
            if (oneObject.has("hh")) {
                // Flag fields become true only when the value is exactly 1; for example, "hh":2
                // gives false.
                car.setHasHuGo(oneObject.getInt("hh") == 1);
            }
            if (oneObject.has("hm")) {
                car.setRegisteredMA(oneObject.getInt("hm") == 1);
            }
            if(oneObject.has("hr")){
                car.setRegisteredHuGo(oneObject.getInt("hr") == 1);
            }
            if(oneObject.has("hb")){
                car.setBalanceStatus(oneObject.getInt("hb"));
            }

            // In multi-select mode, cars already saved in CarDao are left out, so only cars not
            // yet chosen are offered.
            if(mode == MULTIPLE_CAR_SELECT_MODE){
                if(carDao.getCar(car.getServerId()) == null){
                    templist.add(car);
                }
            }else{
                templist.add(car);
            }
        }
        // Visibility here follows the filtered rows even before the list itself is replaced.
        if (templist.size() == 0) {
            carlist.setVisibility(View.GONE);
            nodata.setVisibility(View.VISIBLE);
        } else {
            carlist.setVisibility(View.VISIBLE);
            nodata.setVisibility(View.GONE);
        }
        if (refresh) {
            prevlist = myapp.getList();
            int i = 0;
            // Compares rows by index and stops at the first difference or at the end of the
            // shorter list. Lists that differ in length count as changed. Example: 3 cached
            // rows against 5 new rows with matching fields gives changed == true.
            changed = prevlist.size() != templist.size();
            // Only the server id, status, HuGo, MA and balance fields are compared. A change in
            // name, plate or description alone leaves changed false and the old rows on screen.
            while (!changed && i < prevlist.size() && i < templist.size()) {
                if (!prevlist.get(i).getServerId().equals(templist.get(i).getServerId())) {
                    changed = true;
                }
                if (prevlist.get(i).getStatus() != templist.get(i).getStatus()) {
                    changed = true;
                }
                if(prevlist.get(i).getHasHuGo() != templist.get(i).getHasHuGo()){
                    changed = true;
                }
                if (prevlist.get(i).getRegisteredMA() != templist.get(i).getRegisteredMA()) {
                    changed = true;
                }
                if (prevlist.get(i).getRegisteredHuGo() != templist.get(i).getRegisteredHuGo()) {
                    changed = true;
                }
                if (prevlist.get(i).getBalanceStatus() != templist.get(i).getBalanceStatus()) {
                    changed = true;
                }
                i++;
            }
            // When nothing changed, both the list and the MyApplication cache are left as they
            // are.
            if (changed) {
                copyList(templist);
                myAdapter.notifyDataSetChanged();
            }
        } else {
            copyList(templist);
            refreshList();
            // Only the single-select list is cached in MyApplication, so the next visit can show
            // it without waiting for the server.
            if(mode == ONE_CAR_SELECT_MODE) {
                myapp.setList(list);
            }
        }
        hideKeyboard();
    }

    /**
     * Passes the mode through fragment arguments, which Android restores when it re-creates the
     * fragment. onCreateView calls getArguments(), so the fragment should be created here rather
     * than with the bare constructor.
     */
    public static carList newInstance(int mode){
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        carList carlist = new carList();
        carlist.setArguments(args);
        return carlist;

    }

    /**
     * Shows the no-data text in place of the list when the list is empty, and notifies the adapter
     * in both cases.
     */
    private void refreshList() {
        if (list.size() == 0) {
            carlist.setVisibility(View.GONE);
            nodata.setVisibility(View.VISIBLE);
            noDataText.setText(R.string.nodata);
        } else {
            carlist.setVisibility(View.VISIBLE);
            nodata.setVisibility(View.GONE);
        }
        myAdapter.notifyDataSetChanged();
    }

    /**
     * The NullPointerException guard covers calls made while activity or searchtext is not yet
     * set.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(searchtext.getWindowToken(),
                    0);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context activity) {
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(false);
        View v = inflater.inflate(R.layout.carlist, container, false);

        // Defaults to single-select when the argument bundle has no "mode" key.
        mode = getArguments().getInt("mode", ONE_CAR_SELECT_MODE);

        carlist = v.findViewById(R.id.carlist);
        search = v.findViewById(R.id.search);
        cancel = v.findViewById(R.id.cancel);
        searchtext = v.findViewById(R.id.searchtext);
        searchtext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action on the search box, such as pressing search or enter, starts a
                // search.
                search();
                return false;
            }

        });

        nodata = v.findViewById(R.id.nodata);
        noDataText = v.findViewById(R.id.nodata_text);

        v.findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                ((CarSearchActivity) activity).finish(false);
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        // Removes itself from the fragment manager only when it is still resumed.
        if (isResumed()) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
        super.onDestroy();
    }

    /**
     * Checked rows are saved to CarDao only in multi-select mode, but the row at position is
     * removed from the list in every case, so unchecking also drops it.
     */
    @Override
    public void onListItemCheckedChange(int position, boolean checked) {
        if(checked && mode == MULTIPLE_CAR_SELECT_MODE){
            carDao.addCar(list.get(position));
        }
        list.remove(position);
        refreshList();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        httpreq = new HttpReq(activity);
        myapp = (MyApplication) activity.getApplicationContext();
        httpclient = myapp.getHttpclient();
        list = new ArrayList<>();
        // The adapter gets this fragment as its ListItemCheckedChangeListener, which routes
        // checkbox changes to onListItemCheckedChange.
        myAdapter = new carListAdapter(list, activity, mode, this);
        carlist.setAdapter(myAdapter);
        selectedItem = myapp.getSelecteditem();
        List<NameValuePair> parameters = new ArrayList<>(1);
        preferences = new Preferences(activity);
        carDao = CarDao.initializeInstance(activity);
        // Loading runs only for non-admin users. For admins the list stays empty until search,
        // cancel or reloadList fetches it.
        if (!myapp.getCurrentUser().getAdmin()) {
            ((Activity) activity).getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if (ConnectionDetector.isConnectingToInternet(activity)) {
                // With no cached rows, a full fetch using the saved filter runs. Otherwise the
                // cached rows and the selection are shown at once, and refreshList fetches the
                // same filter in the background and redraws only if the reply differs.
                if (myapp.getListSize() == 0) {
                    parameters.add(new BasicNameValuePair("filter", myapp
                            .getListfilter()));
                    searchtext.setText(myapp
                            .getListfilter());
                    new getList().execute(parameters);
                } else {
                    if (selectedItem != -1) {
                        myAdapter.setSelecteditem(this.selectedItem);
                        carlist.setSelection(this.selectedItem);
                    }
                    copyList(myapp.getList());
                    myAdapter.notifyDataSetChanged();
                    parameters.add(new BasicNameValuePair("filter", myapp
                            .getListfilter()));
                    searchtext.setText(myapp
                            .getListfilter());
                    new refreshList().execute(parameters);
                }
            } else {
                Toast.makeText(
                        activity,
                        getResources().getString(
                                R.string.interneterror),
                        Toast.LENGTH_LONG).show();
            }
        }

        lbm = LocalBroadcastManager.getInstance(activity);

        search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                search();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                List<NameValuePair> params = new ArrayList<NameValuePair>(
                        1);
                params.add(new BasicNameValuePair("filter", ""));
                // Clears the selection in MyApplication, in the field and in the adapter together,
                // so the three stay in step.
                myapp.setSelecteditem(-1);
                selectedItem = -1;
                myAdapter.setSelecteditem(-1);
                searchtext.setText("");

                if (ConnectionDetector
                        .isConnectingToInternet(activity)) {
                    new getList().execute(params);
                    // The empty filter is saved only when a request actually starts; when offline,
                    // the old filter stays stored.
                    myapp.setListfilter("");
                } else {
                    Toast.makeText(
                            activity,
                            getResources().getString(
                                    R.string.interneterror),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        carlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView,
                                    int position, long id) {
                // Taps act only in single-select mode, where the car and its position are passed
                // to CarSearchActivity.finish.
                if(mode == ONE_CAR_SELECT_MODE) {
                    Car selectedCar = list.get(position);
                    myAdapter.setSelecteditem(position);
                    myAdapter.notifyDataSetChanged();
                    ((CarSearchActivity) activity).finish(true, selectedCar, position);
                }
            }

        });
    }

    /**
     * Fetches all vehicles with an empty filter. It does not check the connection, reset the
     * selection or change the saved filter.
     */
    public void reloadList(){
        List<NameValuePair> params = new ArrayList<NameValuePair>(
                1);
        params.add(new BasicNameValuePair("filter", ""));

        new getList().execute(params);
    }

    /**
     * Example: with "AB" typed and a connection present, the selection is reset, a request with
     * filter=AB starts, "AB" is saved as the MyApplication filter and the keyboard is hidden. When
     * offline, only a toast appears and the selection stays cleared.
     */
    public void search() {
        List<NameValuePair> params = new ArrayList<NameValuePair>(
                1);
        params.add(new BasicNameValuePair("filter", searchtext.getText()
                .toString()));
        myapp.setSelecteditem(-1);
        selectedItem = -1;
        myAdapter.setSelecteditem(-1);
        if (ConnectionDetector
                .isConnectingToInternet(activity)) {
            new getList().execute(params);
            myapp.setListfilter(searchtext.getText()
                    .toString());
            MultiTool.hideKeyboard((Activity) activity);
        } else {
            Toast.makeText(
                    activity,
                    getResources().getString(
                            R.string.interneterror),
                    Toast.LENGTH_LONG).show();
        }
    }

    public void showKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }catch (NullPointerException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Task used for a full load; its reply always replaces the shown list.
     */
    @SuppressLint("StaticFieldLeak")
    private class getList extends AsyncTask<List<NameValuePair>, Boolean, String> {

        private MyDialog progress;

        @Override
        protected String doInBackground(final List<NameValuePair>... params) {
            // Runs off the main thread using the static HttpRequests helper. The endpoint is the
            // base link in MyApplication plus the GetVehiclesByFilter path.
            return HttpRequests.getData(activity, myapp.link
                    + "/Mobile/GetVehiclesByFilter?", params[0]);
        }

        @Override
        protected void onPostExecute(final String result) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
            try {
                // Parsing is skipped when activity is null. A JSONException is only printed, which
                // leaves the current list unchanged.
                if(activity != null) {
                    jsonParser(result, false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is created and shown on the main thread before the request and
            // dismissed when the reply arrives.
            progress = new MyDialog(getContext());
            progress.show();
        }

    }

    /**
     * Shares its name with the refreshList() method: new refreshList() creates this task, while
     * refreshList() calls the method.
     */
    @SuppressLint("StaticFieldLeak")
    private class refreshList extends AsyncTask<List<NameValuePair>, Boolean, String> {

        private MyDialog progress;

        @Override
        protected String doInBackground(final List<NameValuePair>... params) {
            // Uses the HttpReq instance with the HttpClient shared through MyApplication, instead
            // of the static helper that getList uses.
            return httpreq.getData(httpclient, myapp.link
                    + "/Mobile/GetVehiclesByFilter?", params[0]);
        }

        @Override
        protected void onPostExecute(final String result) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
            try {
                // Parses with refresh true, so the reply is compared with the cached list before
                // anything is redrawn.
                jsonParser(result, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            progress = new MyDialog(getContext());
            progress.show();
        }

    }
}
