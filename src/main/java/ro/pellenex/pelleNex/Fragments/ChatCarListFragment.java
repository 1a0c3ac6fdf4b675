/*
 * Shows the cars a user can chat about as a filterable list and hands a tapped car to the
 * ChatCarSelectInterface given to newInstance. Rows come from the server's GetVehiclesByFilterChat
 * endpoint through two AsyncTasks. getList shows a progress dialog and replaces the rows, sorted
 * newest message first. refreshList runs without a dialog and swaps rows in only when key fields
 * differ. Both end in jsonParser on the UI thread, which fills the one list the adapter draws. The
 * rows, filter text and selected row are also kept on MyApplication, so a new instance can show
 * the cached rows at once and then refresh them.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.CustomFonts.MyEditText;
import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.Database.DAO.CarDao;
import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.Listadapters.ChatCarListAdapter;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.ConnectionDetector;
import ro.pellenex.pelleNex.Tools.DateTool;
import ro.pellenex.pelleNex.Tools.HttpReq;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.Tools.Interfaces.ChatCarSelectInterface;
import ro.pellenex.pelleNex.Tools.MultiTool;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.types.Car;
import ro.pellenex.pelleNex.types.User;

public class ChatCarListFragment extends Fragment {
    public static final int ONE_CAR_SELECT_MODE = 15;
    /**
     * Assigned only by newInstance and not stored in the arguments bundle; onItemClick calls it
     * for every tapped row.
     */
    private ChatCarSelectInterface carSelectListener;
    private String
            TAG = "carList";
    private ListView carlist;
    /**
     * Created in onCreateView and given to the adapter, then only changed in place through
     * copyList, so the adapter keeps drawing this same object.
     */
    private ArrayList<Car> list;
    /**
     * Cached rows read from MyApplication during a silent refresh, used only as the comparison
     * base.
     */
    private ArrayList<Car> prevlist;
    public MyEditText searchtext;
    private LinearLayout search;
    private LinearLayout cancel;
    private LinearLayout nodata;
    private HttpReq httpreq;
    private MyApplication myapp;
    private Preferences preferences;
    private HttpClient httpclient;
    private LocalBroadcastManager lbm;
    private ChatCarListAdapter myAdapter;
    private MyTextView noDataText;
    private CarDao carDao;
    /**
     * -1 means no highlighted row; search, cancel and onViewCreated keep this in step with
     * MyApplication and the adapter.
     */
    private int selectedItem = -1;
    private Context activity;

    /**
     * Refills list in place rather than reassigning it, because ChatCarListAdapter was built
     * holding this exact object and would otherwise keep drawing the old rows.
     */
    private void copyList(ArrayList<Car> newlist) {
        list.clear();
        list.addAll(newlist);
        //copy the list array, detach it from reference
    }

    /**
     * Expects an object with a "data" array whose items all carry I, N, L, D, S and ts; if any
     * item lacks one, getInt or getString throws JSONException and the whole call ends before the
     * screen is touched. With refresh false the rows are always replaced, and with true only on a
     * detected change.
     */
    private void jsonParser(String response, Boolean refresh) throws JSONException {
        Boolean changed = false;

        ArrayList<Car> mylist = new ArrayList<>();

        JSONObject cars = new JSONObject(response);
        JSONArray cararray = cars.getJSONArray("data");
        for (int i = 0; i < cararray.length(); i++) {
            JSONObject car = cararray.getJSONObject(i);
            Car temp = new Car();
            temp.setServerId(car.getInt("I"));
            temp.setName(car.getString("N"));
            temp.setNumber(car.getString("L"));
            temp.setDescription(car.getString("D"));
            temp.setStatus(car.getInt("S"));
            temp.setTemperatureSensor(car.getInt("ts"));

            // Optional keys are applied only when present, so a Car keeps its own defaults for
            // fields the server leaves out.
            if (car.has("C"))
                temp.setChat(car.getInt("C"));

            if (car.has("hh"))
                temp.setHasHuGo(car.getInt("hh") == 1);
            if (car.has("hm"))
                temp.setRegisteredMA(car.getInt("hm") == 1);
            if (car.has("hr"))
                temp.setRegisteredHuGo(car.getInt("hr") == 1);
            if (car.has("hb"))
                temp.setBalanceStatus(car.getInt("hb"));
            if (car.has("CS"))
                temp.setBtStatus(car.getInt("CS"));
            if (car.has("URC"))
                temp.setUnreadMessages(car.getInt("URC"));
            if (car.has("UCC"))
                temp.setCarUnreadMessages(car.getInt("UCC"));
            if (car.has("UDC"))
                temp.setUnDeliveredMessages(car.getInt("UDC"));
            // Skips an explicit JSON null as well as a missing key, so a null driver is not stored
            // as text.
            if (car.has("DN") && !car.isNull("DN"))
                temp.setDriverName(car.getString("DN"));
            // Converted by DateTool.getGMTTime into the value SortbyLastMessageTime compares.
            if (car.has("LM"))
                temp.setLastMessageTime(DateTool.getGMTTime(car.getString("LM")));
            if (car.has("VD"))
                temp.setVehicledeviceID(car.getInt("VD"));


            mylist.add(temp);
        }

        // Visibility follows the freshly parsed rows even when a silent refresh later decides
        // nothing changed.
        if (mylist.size() == 0) {
            carlist.setVisibility(View.GONE);
            nodata.setVisibility(View.VISIBLE);
        } else {
            carlist.setVisibility(View.VISIBLE);
            nodata.setVisibility(View.GONE);
        }

        // Rows are matched by position, and a different row count counts as changed. Only the
        // car id, status, HuGo flags and balance are checked. The loop stops at the first
        // difference.
        if (refresh) {
            // Compare the fresh data with the cached list
            prevlist = myapp.getList();
            changed = prevlist.size() != mylist.size();
            // Example: cached ids [5, 7] and new ids [5, 8] with equal sizes; i=0 matches, i=1
            // sets changed, the loop exits and the list is replaced.
            for (int i = 0; i < prevlist.size() && i < mylist.size() && !changed; i++) {
                if (!prevlist.get(i).getServerId().equals(mylist.get(i).getServerId())) {
                    changed = true;
                }
                if (prevlist.get(i).getStatus() != mylist.get(i).getStatus()) {
                    changed = true;
                }
                if (prevlist.get(i).getHasHuGo() != mylist.get(i).getHasHuGo()) {
                    changed = true;
                }
                if (prevlist.get(i).getRegisteredMA() != mylist.get(i).getRegisteredMA()) {
                    changed = true;
                }
                if (prevlist.get(i).getRegisteredHuGo() != mylist.get(i).getRegisteredHuGo()) {
                    changed = true;
                }
                if (prevlist.get(i).getBalanceStatus() != mylist.get(i).getBalanceStatus()) {
                    changed = true;
                }
            }
            // A difference only in fields not compared here, such as unread counts, driver name or
            // last message time, leaves the shown rows as they were.
            if (changed) {
                copyList(mylist);
                myAdapter.notifyDataSetChanged();
            }
        } else {
            // Newest message first, then the rows are shown and list is handed to MyApplication as
            // the cache for later instances and silent refreshes.
            Collections.sort(mylist, new SortbyLastMessageTime());
            copyList(mylist);
            refreshList();
            myapp.setList(list);


        }
        hideKeyboard();
    }

    /**
     * Factory that wires the listener; the fragment's own constructor leaves it unset.
     */
    public static ChatCarListFragment newInstance(ChatCarSelectInterface carSelectListener) {

        ChatCarListFragment fragment = new ChatCarListFragment();
        fragment.carSelectListener = carSelectListener;
        return fragment;
    }

    /**
     * Also resets the empty text to the generic one, replacing the admin text set in
     * onViewCreated.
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
     * The NullPointerException catch covers calls before onAttach sets activity or before
     * onCreateView sets searchtext.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager im = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(searchtext.getWindowToken(), 0);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context activity) {
        // Kept for later callbacks and tasks, which use it for services, dialogs and the
        // application object.
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        // Views are looked up here, so every use of carlist, search, cancel or searchtext must
        // come after this method.
        View view = inflater.inflate(R.layout.fragment_chat_car_list, container, false);
        carlist = (ListView) view.findViewById(R.id.carlist);
        search = (LinearLayout) view.findViewById(R.id.search);
        cancel = (LinearLayout) view.findViewById(R.id.cancel);

        searchtext = (MyEditText) view.findViewById(R.id.searchtext);
        searchtext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Any IME action on the field starts a full search; returning false leaves the
                // default action handling in place.
                search();
                return false;
            }
        });
        nodata = (LinearLayout) view.findViewById(R.id.nodata);


        noDataText = (MyTextView) view.findViewById(R.id.nodata_text);
        // A fresh list per view; the cached rows are copied in later by onViewCreated or
        // jsonParser.
        list = new ArrayList<>();
        myAdapter = new ChatCarListAdapter(list, activity);
        carlist.setAdapter(myAdapter);
        return view;
    }

    @Override
    public void onDestroy() {
        // Removes itself through its fragment manager when still resumed, before the normal
        // destroy steps.
        if (isResumed()) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(this);
            fragmentTransaction.commit();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        httpreq = new HttpReq(activity);
        myapp = (MyApplication) activity.getApplicationContext();
        httpclient = myapp.getHttpclient();
        selectedItem = myapp.getSelecteditem();
        // Shared by the non-admin block here and the admin branch at the end, each adding its own
        // filter pair.
        List<NameValuePair> filter = new ArrayList<>(1);
        preferences = new Preferences(activity);
        User user = myapp.getCurrentUser();
        searchtext.setText(myapp.getListfilter());
        if (!user.getAdmin()) {

            ((Activity) activity).getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if (ConnectionDetector.isConnectingToInternet(activity)) {
                // No cached rows means a full load with the saved filter and a progress dialog.
                if (myapp.getListSize() == 0) {//the app just started

                    filter.add(new BasicNameValuePair("filter", myapp.getListfilter()));

                    searchtext.setText(myapp.getListfilter());

                    new getList().execute(filter);
                } else {
                    // Restores the previous highlight and scroll position before showing the
                    // cached rows, then refreshes silently in the background.
                    if (selectedItem != -1) {
                        myAdapter.setSelecteditem(selectedItem);
                        carlist.setSelection(selectedItem);
                    }
                    copyList(myapp.getList());

                    myAdapter.notifyDataSetChanged();
                    filter.add(new BasicNameValuePair("filter", myapp.getListfilter()));

                    searchtext.setText(myapp.getListfilter());
                    new refreshList().execute(filter);

                }
            } else
                Toast.makeText(activity, getResources().getString(R.string.interneterror), Toast.LENGTH_LONG).show();

        }

        lbm = LocalBroadcastManager.getInstance(activity);

        // The search button runs the same path as the keyboard action.
        search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                search();
            }
        });
        // Clears the filter and selection everywhere and loads the unfiltered list; the empty
        // filter is saved only once the request starts, so offline the old saved filter remains.
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                List<NameValuePair> filter;
                filter = new ArrayList<>(1);
                filter.add(new BasicNameValuePair("filter", ""));
                myapp.setSelecteditem(-1);
                selectedItem = -1;
                myAdapter.setSelecteditem(-1);
                searchtext.setText("");
                if (ConnectionDetector.isConnectingToInternet(activity)) {
                    new getList().execute(filter);
                    myapp.setListfilter("");
                } else
                    Toast.makeText(activity, getResources().getString(R.string.interneterror), Toast.LENGTH_LONG).show();

            }
        });
        carlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Position indexes list directly because the adapter draws that same list in the
                // same order.
                Car car = list.get(position);
                myAdapter.setSelecteditem(position);
                myAdapter.notifyDataSetChanged();
                carSelectListener.onCarSelected(car);
            }
        });
        // Non-admins were already loaded by the block above. Admins get a request only if a
        // saved filter exists; otherwise they see the admin empty text.
        if (!user.getAdmin()) {

            ((Activity) activity).getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if (!ConnectionDetector.isConnectingToInternet(activity))
                Toast.makeText(activity, getResources().getString(R.string.interneterror), Toast.LENGTH_LONG).show();

        } else if (searchtext.getText().toString().isEmpty()) {
            noDataText.setText(R.string.nodata_admin);
        } else if (ConnectionDetector.isConnectingToInternet(activity)) {
            filter.add(new BasicNameValuePair("filter", searchtext.getText().toString()));

            new getList().execute(filter);

        } else
            Toast.makeText(activity, getResources().getString(R.string.interneterror), Toast.LENGTH_LONG).show();
    }


    /**
     * Silent refresh with the text currently in the field, not the saved filter; the parent's
     * timer calls this every cycle on the list screen.
     */
    public void reloadList() {
        List<NameValuePair> filter = new ArrayList<>(1);
        filter.add(new BasicNameValuePair("filter", searchtext.getText().toString()));
        new refreshList().execute(filter);
    }

    /**
     * Selection is cleared even offline, but the filter is saved and the keyboard hidden only when
     * a request is actually started.
     */
    public void search() {
        List<NameValuePair> filter;
        filter = new ArrayList<>(1);
        filter.add(new BasicNameValuePair("filter", searchtext.getText().toString()));
        myapp.setSelecteditem(-1);
        selectedItem = -1;
        myAdapter.setSelecteditem(-1);


        if (ConnectionDetector.isConnectingToInternet(activity)) {

            new getList().execute(filter);
            myapp.setListfilter(searchtext.getText().toString());
            MultiTool.hideKeyboard((Activity) activity);
        } else
            Toast.makeText(activity, getResources().getString(R.string.interneterror), Toast.LENGTH_LONG).show();


    }

    public void showKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED toggle: shows the keyboard if hidden, hides it if already shown.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class getList extends AsyncTask<List<NameValuePair>, Boolean, String> {
        private MyDialog progress;

        @Override
        protected String doInBackground(List<NameValuePair>... params) {

            String server_url = myapp.link + "/Mobile/GetVehiclesByFilterChat?";
            String data = HttpRequests.getData(activity, server_url, params[0]);

            return data;
        }

        @Override
        protected void onPostExecute(String pass) {
            // progress always exists here because onPreExecute runs before onPostExecute.
            if (progress.isShowing())
                progress.dismiss();
            try {
                // Parsing is skipped while no context is attached.
                if (activity != null) {
                    jsonParser(pass, false);
                }
            } catch (JSONException e) {

                // A malformed reply is only logged; the rows on screen stay as they were.
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            progress = new MyDialog(getContext());
            progress.show();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class refreshList extends AsyncTask<List<NameValuePair>, Boolean, String> {
        private MyDialog progress;

        @Override
        protected String doInBackground(List<NameValuePair>... params) {

            String server_url = myapp.link + "/Mobile/GetVehiclesByFilterChat?";
            String data = HttpRequests.getData(activity, server_url, params[0]);

            return data;
        }

        @Override
        protected void onPostExecute(String pass) {
            try {
                jsonParser(pass, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Orders by last message time, largest first: for times 100 and 200, compare(car100, car200)
     * returns 1, so car200 sorts ahead.
     */
    class SortbyLastMessageTime implements Comparator<Car> {

        @Override
        public int compare(Car o1, Car o2) {
            if (o1.getLastMessageTime() < o2.getLastMessageTime())
                return 1;
            else if (o1.getLastMessageTime() == o2.getLastMessageTime())
                return 0;
            else return -1;
        }
    }
}
