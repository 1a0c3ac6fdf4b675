/*
 * Shows fleet status totals as a pie chart and a table of rows by status type, plus indicators for
 * three background workers. A fetch starts from the load button, a swipe, a tap on the last-update
 * text or refresh(). getAllStatus downloads the totals and jsonParser turns them into rows, a
 * chart and values cached on MyApplication. getAllStatus then chains getWorkers, whose parser
 * updates the worker indicators and arms or stops the alarm. The fragment flag dataGetting and the
 * application flag myApp.gettingdata together keep fetches from overlapping. A local "service"
 * broadcast and onResume redraw from the cached values without fetching.
 */
package ro.pellenex.pelleNex.Tabs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.Activity.NotificationHistoryActivity;
import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.AnalyticsHelper;
import ro.pellenex.pelleNex.Tools.ConnectionDetector;
import ro.pellenex.pelleNex.Tools.DateTool;
import ro.pellenex.pelleNex.Tools.EcoLog;
import ro.pellenex.pelleNex.Tools.HttpReq;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.Tools.LogOff;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.notification.Alarm;
import ro.pellenex.pelleNex.types.Status;
import ro.pellenex.pelleNex.types.Worker;

/**
 * Most members need both activity, which is set in onAttach, and myApp, which is set in
 * onViewCreated, so nothing here should run before onViewCreated.
 */
public class statusMonitor extends Fragment {
    private LinearLayout layout;
    private Calendar cal;
    private DefaultRenderer mRenderer;
    private GraphicalView mChartView;
    private CategorySeries mSeries;
    private TableLayout table;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MyTextView chartTitle,lastupdate;
    private ImageView trackgenerator,reversegeocoder,eventgenerator;
    private MyTextView trackgeneratortext,reversegeocodertext,eventgeneratortext;
    /**
     * Sum of the "c" counts of every entry except type 6; it is the denominator for each row's
     * percentage.
     */
    private int carSum = 0;
    /**
     * Context saved in onAttach; getDisplaySize casts it to Activity, so it must be hosted by an
     * Activity.
     */
    private Context activity;
    /**
     * Fragment-local busy flag for fetches; refreshList also uses it as its own guard, so a cached
     * redraw is skipped while it is set.
     */
    private Boolean dataGetting = false;
    private ArrayList<Status> statuslist;
    private String  TAG = "statusMonitor";
    private LogOff logoff;
    private Preferences preferences;
    /**
     * Time of the data this view last displayed; onResume compares it with myApp.lastStatusUpdate
     * to decide whether to redraw.
     */
    private long lastupdatelong = 0l;
    private MyApplication myApp;
    private RelativeLayout loadLayout,contentLayout;

    private HttpClient httpclient;
    private HttpReq httpreq;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.OnSharedPreferenceChangeListener listen;

    private BroadcastReceiver br;
    /**
     * Static, so shared by every instance of this fragment and filled only on the first
     * dpToPxConverter call.
     */
    private static DisplayMetrics metrics;
    private static float density;

    private Alarm alarm;

    /**
     * Builds a fresh renderer and series on every call, so slice renderers from an earlier draw do
     * not pile up; needs getView() to be non-null.
     */
    private void InitializeChart() {
        layout = (LinearLayout) getView().findViewById(R.id.chart);
        mRenderer = new DefaultRenderer();
        mSeries = new CategorySeries("");
        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setBackgroundColor(ContextCompat.getColor(activity,R.color.colorPrimaryDark_));
        mRenderer.setShowLabels(false);
        // 12 dp becomes pixels, for example 24 px at density 2.0.
        mRenderer.setLabelsTextSize(dpToPxConverter(activity,12));
        mRenderer.setInScroll(true);
        mRenderer.setMargins(new int[]{0, 0, 0, 0});
        mRenderer.setStartAngle(0f);
        mRenderer.setPanEnabled(false);
        mRenderer.setShowLegend(false);
        mRenderer.setDisplayValues(true);
        mRenderer.setLabelsColor(Color.WHITE);
        // The view keeps references to mSeries and mRenderer, so slices that drawChart adds to
        // them later appear after repaint.
        mChartView = ChartFactory.getPieChartView(activity, mSeries, mRenderer);
        if (layout != null) {
            // Clears any chart from a previous draw so only one chart view sits in the container.
            layout.removeAllViews();
        }

        layout.addView(mChartView, new DrawerLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }


    /**
     * Expects a JSON array of objects with integer "s" and "c" and numeric "m" and "a". The first
     * pass only totals the counts so the percentages can be computed in the second.
     */
    private void jsonParser(String j,Boolean isAnalytics) throws JSONException {
        // The table is cleared before parsing, so if the JSON is invalid only the header row stays
        // and the caller's catch clears dataGetting.
        table.removeAllViews();
        addTitle();
        ArrayList<Status> list = new ArrayList<>();
        JSONArray jArray = new JSONArray(j);
        int nres = jArray.length();
        carSum = 0;
        // Type 6 entries are not vehicles and are left out of the total
        for (int i = 0; i < nres; i++) {
            JSONObject json_data = jArray.getJSONObject(i);
            int Type = json_data.getInt("s");
            if(Type != 6) {
                int v = json_data.getInt("c");
                carSum += v;
            }
        }
        chartTitle.setText(activity.getString(R.string.carcount)+" "+carSum);
        for (int i = 0; i < nres; i++) {
            JSONObject json_data = jArray.getJSONObject(i);
                int Type = json_data.getInt("s");
                int v = json_data.getInt("c");
                // Both times are scaled by 1000 before they are stored, so m = 1.5 is stored as
                // 1500.0.
                double dm = json_data.getDouble("m")*1000d;
                double da = json_data.getDouble("a")*1000d;
                Status s = new Status();
                s.setType(Type);
                s.setVehicle(v);
                s.setRecenttime(dm);
                s.setOldtime(da);
                list.add(s);
                Collections.sort(list,new CustomComparator());
        }
        // By this point the list is sorted by ascending type code, so rows appear in that order.
        for (int i = 0; i < list.size(); i++) {
            Status m = list.get(i);
            // For example, c = 3 and carSum = 12 give 25.0, formatted "25.0". The "#.0" pattern
            // prints 0.5 as ".5", with no leading zero.
            double perc = (double) m.getVehicle() * 100 / (double) carSum;
            String percent = new DecimalFormat("#.0").format(perc) + "";
            addRow(m.getType(), percent, m.getVehicle() + "", m.getRecenttime(), m.getOldtime(), i);
        }
        // Caching the list and sum lets the broadcast receiver, onResume and onViewCreated redraw
        // without another request.
        myApp.setSlist(list);
        myApp.carsum = carSum;
        drawChart(list);
        // Cleared on success here; the caller's catch clears it on a parse failure.
        dataGetting = false;
        Calendar c = Calendar.getInstance();
        // The stamp is the device clock at parse time, not a value from the response.
        myApp.lastStatusUpdate = c.getTimeInMillis();
        lastupdate.setText(getString(R.string.lastupdate)+" "+ DateTool.dateToString(myApp.lastStatusUpdate, "yyyy-MM-dd HH:mm:ss"));
        lastupdatelong = myApp.lastStatusUpdate;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Ids 1, 2, 3 and 5 are not handled in this class and go to super.onOptionsItemSelected;
        // only id 6 is handled here.
        MenuItem itemRefresh = menu.add(0, 1, 0, activity.getResources().getString(R.string.refresh));
        itemRefresh.setIcon(R.drawable.ic_refresh55);
        itemRefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 2, 0, activity.getResources().getString(R.string.preferences)).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, 6, 0, activity.getResources().getString(R.string.notificationhistory));
        menu.add(0, 5, 0, activity.getResources().getString(R.string.exit)).setIcon(android.R.drawable.ic_lock_power_off);
        // Item 3 is shown or hidden in onPrepareOptionsMenu depending on a preference.
        menu.add(0, 3, 0, "VehicleStatus");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 6) {
            startActivity(new Intent(activity, NotificationHistoryActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Types 1 to 4 get their own colour; any other type, including 5, which drawChart still draws,
     * gets the default #fda400.
     */
    private int getColor(int type) {
        int c = Color.parseColor("#fda400");
        switch (type) {
            case 1:
                c = Color.parseColor("#f1d200");
                break;
            case 2:
                c = Color.parseColor("#00c009");
                break;
            case 3:
                c = Color.parseColor("#ff0000");
                break;
            case 4:
                c = Color.parseColor("#0066ff");
                break;
        }
        return c;
    }

    /**
     * Builds the chart slice label; any type other than 1 to 4 is labelled "Warning", giving
     * labels such as "Moving 7".
     */
    private String getName(int type) {
        String c = "Warning";
        switch (type) {
            case 1:
                c = "Stationary";
                break;
            case 2:
                c = "Moving";
                break;
            case 3:
                c = "NotConnected";
                break;
            case 4:
                c = "Stopped";
                break;
        }
        return c;
    }

    /**
     * A type outside 1 to 6 keeps whatever image the statusitem layout declares. Row stripes
     * follow the data index, not counting the header: index 0 gets the white_percent background
     * and index 1 is transparent.
     */
    private void addRow(int type, String perc, String num, String min, String max, int row) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        TableRow row1 = (TableRow) inflater.inflate(R.layout.statusitem, null);
        switch (type) {
            case 1:
                ((ImageView)row1.findViewById(R.id.status)).setImageResource(R.drawable.status_stationary);
                break;
            case 2:
                ((ImageView)row1.findViewById(R.id.status)).setImageResource(R.drawable.status_moving);
                break;
            case 3:
                ((ImageView)row1.findViewById(R.id.status)).setImageResource(R.drawable.status_notconnected);
                break;
            case 4:
                ((ImageView)row1.findViewById(R.id.status)).setImageResource(R.drawable.status_stopped);
                break;
            case 5:
                ((ImageView)row1.findViewById(R.id.status)).setImageResource(R.drawable.status_warning);
                break;
            case 6:
                ((ImageView)row1.findViewById(R.id.status)).setImageResource(R.drawable.executing);
                break;
        }
        MyTextView number = ((MyTextView)row1.findViewById(R.id.number));
        number.setText(num);
        // Type 6 counts are not part of carSum, so their percentage is left blank.
        if(type!=6)
            ((MyTextView)row1.findViewById(R.id.percent)).setText(perc + "%");
        else
            ((MyTextView)row1.findViewById(R.id.percent)).setText("");
        ((MyTextView)row1.findViewById(R.id.min)).setText(min);
        ((MyTextView)row1.findViewById(R.id.max)).setText(max);
        if (row % 2 == 1) {
            row1.setBackgroundColor(Color.TRANSPARENT);
        } else {
            row1.setBackgroundColor(ContextCompat.getColor(activity,R.color.white_percent));
        }
        table.addView(row1);
        table.requestLayout();
    }

    /**
     * Inflates a new header each time and repoints progressBar at it, so the receiver hides the
     * bar in the current header.
     */
    private void addTitle() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        TableRow row1 = (TableRow) inflater.inflate(R.layout.statustitle, null);
        progressBar = (ProgressBar) row1.findViewById(R.id.pbHeaderProgress);
        table.removeAllViews();
        table.addView(row1);
        table.requestLayout();
    }

    /**
     * Orders by ascending type code; Collections.sort is stable, so entries with equal types keep
     * their input order.
     */
    public class CustomComparator implements Comparator<Status> {
        @Override
        public int compare(Status s1, Status s2) {
            return s1.getType() > s2.getType() ? 1 : s1.getType() < s2.getType() ? -1
                    : 0;
        }

    }

    @Override
    public void onAttach(Context context) {
        // Stored before super so the field is ready for any later lifecycle callback.
        activity = context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // A diagonal under 4.5 inches picks the compact layout; a 4.0 inch screen uses
        // statussmall.
        Double inches = getDisplaySize();
        if (inches < 4.5) {
            view = inflater.inflate(R.layout.statussmall, container, false);
        } else {
            view = inflater.inflate(R.layout.status, container, false);
        }
        setHasOptionsMenu(true);
        table = (TableLayout) view.findViewById(R.id.table);
        layout = (LinearLayout) view.findViewById(R.id.chart);
        chartTitle = (MyTextView) view.findViewById(R.id.charttitle);
        lastupdate = (MyTextView) view.findViewById(R.id.lastupdate);

        trackgenerator = (ImageView) view.findViewById(R.id.trackgenerator);
        reversegeocoder = (ImageView) view.findViewById(R.id.reversegeocoder);
        eventgenerator = (ImageView) view.findViewById(R.id.eventgenerator);

        trackgeneratortext = (MyTextView) view.findViewById(R.id.trackgeneratortext);
        reversegeocodertext = (MyTextView) view.findViewById(R.id.reversegeocodertext);
        eventgeneratortext = (MyTextView) view.findViewById(R.id.eventgeneratortext);

        alarm = new Alarm(activity);

        preferences = new Preferences(activity);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        loadLayout = (RelativeLayout) view.findViewById(R.id.refresh_layout);
        contentLayout = (RelativeLayout) view.findViewById(R.id.content_layout);
        // The content stays hidden until a fetch path calls hideLoadLayout. A cached redraw in
        // onViewCreated fills the table but does not unhide it.
        showLoadLayout();
        view.findViewById(R.id.load_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.LogEvent(activity,this, AnalyticsHelper.Event.CLICK, AnalyticsHelper.Type.BUTTON,"LoadStatuses");
                List<NameValuePair> params = new ArrayList<NameValuePair>(1);
                params.add(new BasicNameValuePair("filter", ""));
                if (ConnectionDetector.isConnectingToInternet(activity)) {
                    // Both the fragment and application flags must be clear, so a fetch started
                    // elsewhere in the app also blocks this one.
                    if (!dataGetting && !myApp.gettingdata) {
                        dataGetting = true;
                        hideLoadLayout();
                        // The same params list is passed to the task as params[0].
                        new getAllStatus().execute(params);
                    }
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.interneterror), Toast.LENGTH_LONG).show();
                }
            }
        });
        return view;
    }

    /**
     * First of two chained tasks; its onPostExecute starts getWorkers.
     */
    private class getAllStatus extends AsyncTask<List<NameValuePair>, Boolean, String> {

        private MyDialog progress;

        @Override
        protected void onPreExecute() {
            // A swipe already shows its own spinner, so the dialog is shown only for non-swipe
            // fetches.
            if (!swipeRefreshLayout.isRefreshing()) {
                progress = new MyDialog(getContext());
                progress.show();
            }
            // Set before the request so no other refresh path starts a second fetch. It is cleared
            // when the chained worker request finishes in getWorkers.onPostExecute, or when that
            // request cannot be started.
            myApp.gettingdata = true;
        }

        @Override
        protected String doInBackground(List<NameValuePair>... params) {
            // The totals request sends the single "filter" parameter built by the caller.
            String result = HttpRequests.getData(activity, myApp.link + "/Live/GetVehicleStatusTotals?", params[0]);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            try {
                // A parse failure is caught here and the worker request below still runs.
                jsonParser(result,true);
            } catch (JSONException e) {
                e.printStackTrace();
                dataGetting = false;
            }
            // Connectivity is checked again because it may have changed during the first request.
            if (ConnectionDetector.isConnectingToInternet(activity)) {
                List<NameValuePair> params = new ArrayList<>(1);
                params = new ArrayList<NameValuePair>(1);
                // These three comma-separated names are the keys refreshWorkers matches.
                params.add(new BasicNameValuePair("workerNames", "TrackRegeneratorWorker,ReverseGeocoderWorker,EventGeneratorWorker"));
                new getWorkers().execute(params);
            } else {
                // With no second request to clear it, the application flag and the swipe spinner
                // are reset here.
                myApp.gettingdata = false;
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                Toast.makeText(activity, R.string.interneterror, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showLoadLayout() {
        if (loadLayout.getVisibility() == View.GONE) {
            loadLayout.setVisibility(View.VISIBLE);
        }
        contentLayout.setVisibility(View.GONE);
    }

    /**
     * Second task in the chain; its onPostExecute always clears myApp.gettingdata, whatever the
     * parse outcome.
     */
    private class getWorkers extends AsyncTask<List<NameValuePair>, Boolean, String> {

        private MyDialog progress;

        @Override
        protected void onPreExecute() {
            if (!swipeRefreshLayout.isRefreshing()) {
                progress = new MyDialog(getContext());
                progress.show();
            }
        }

        @Override
        protected String doInBackground(List<NameValuePair>... params) {
            // Posts the worker name list to the worker status endpoint.
            String result = HttpRequests.getData(activity, myApp.link + "/ControlPanel/GetWorkerStatusList?", params[0]);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The swipe spinner is stopped here, at the end of the chained requests, not after
            // the totals, unless the worker request could not be started.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            try {
                // On a parse failure the worker indicators keep their previous state.
                workerJSONParser(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            EcoLog.d(TAG,result);
            // Placed after the try/catch so the application busy flag is released even when
            // parsing fails.
            myApp.gettingdata = false;
        }
    }

    /**
     * Each element needs Name, StatusId, Status, LastUpdate and Interval, or getString and getInt
     * throw. A duplicate Name replaces the earlier entry in the map.
     */
    private void workerJSONParser(String j) throws JSONException {
        HashMap<String,Worker> workerHashMap = new HashMap<String,Worker>();
        JSONArray jArray = new JSONArray(j);
        int np = jArray.length();

        for (int i = 0; i < np; i++) {
            JSONObject json_data = jArray.getJSONObject(i);

            String workerName = json_data.getString("Name");
            int statusID = json_data.getInt("StatusId");
            String statusName = json_data.getString("Status");
            String update = json_data.getString("LastUpdate");
            // Only the text before the first dot reaches DateTool.getGMTTime; with no dot the
            // whole string is used.
            String [] stringlist = update.split("\\.");
            long lastupdate = DateTool.getGMTTime(stringlist[0]);
            long interval = json_data.getLong("Interval");

            Worker worker = new Worker(workerName,statusID,lastupdate,statusName,interval);
            workerHashMap.put(workerName,worker);
        }
        // The map is cached before the UI update so the broadcast receiver can redraw it later.
        myApp.setWorkerHashMap(workerHashMap);

        refreshWorkers(workerHashMap);

        // isalarmsetted stops the alarm from being set again on every worker fetch while
        // notifications stay on.
        if(preferences.getNotify()) {
            if(!myApp.isalarmsetted) {
                alarm.setAlarm(preferences.getFrequency());
                myApp.isalarmsetted = true;
            }
        }
        else {
            // With notifications off, the alarm is stopped on every worker fetch and the flag is
            // cleared so it can be set again later.
            alarm.stopAlarm();
            myApp.isalarmsetted = false;
        }
    }

    /**
     * Only the three known worker names change the UI; any other key in the map is ignored.
     */
    private void refreshWorkers(HashMap<String,Worker> data) {

        Iterator myVeryOwnIterator = data.keySet().iterator();
        while(myVeryOwnIterator.hasNext()) {
            String key=(String)myVeryOwnIterator.next();
            Worker worker = data.get(key);
            int statusID = worker.getStatusID();
            if(key.equals("TrackRegeneratorWorker")) {
                // Status 0 gives the label the line9 background, and setWorkerStatus hides the
                // icon; any other status clears the background.
                if(statusID == 0)
                    trackgeneratortext.setBackgroundResource(R.drawable.line9);
                else
                    trackgeneratortext.setBackgroundColor(Color.TRANSPARENT);
                setWorkerStatus(trackgenerator,statusID);
            }
            else if(key.equals("ReverseGeocoderWorker")) {
                if(statusID == 0)
                    reversegeocodertext.setBackgroundResource(R.drawable.line9);
                else
                    reversegeocodertext.setBackgroundColor(Color.TRANSPARENT);
                setWorkerStatus(reversegeocoder,statusID);
            }
            else if(key.equals("EventGeneratorWorker")) {
                if(statusID == 0)
                    eventgeneratortext.setBackgroundResource(R.drawable.line9);
                else
                    eventgeneratortext.setBackgroundColor(Color.TRANSPARENT);
                setWorkerStatus(eventgenerator,statusID);
            }
        }
    }

    /**
     * A code not listed, for example 25, leaves the icon's visibility and image unchanged. Codes
     * 30 and 70 show the same image.
     */
    private void setWorkerStatus(ImageView image,int status) {
        switch (status) {
            case 0:
                image.setVisibility(View.INVISIBLE);
                break;
            case 10:
                image.setVisibility(View.VISIBLE);
                image.setImageResource(R.drawable.starting);
                break;
            case 20:
                image.setVisibility(View.VISIBLE);
                image.setImageResource(R.drawable.status_moving);
                break;
            case 30:
                image.setVisibility(View.VISIBLE);
                image.setImageResource(R.drawable.status_stationary);
                break;
            case 40:
                image.setVisibility(View.VISIBLE);
                image.setImageResource(R.drawable.stopping);
                break;
            case 50:
                image.setVisibility(View.VISIBLE);
                image.setImageResource(R.drawable.status_stopped);
                break;
            case 60:
                image.setVisibility(View.VISIBLE);
                image.setImageResource(R.drawable.executing);
                break;
            case 70:
                image.setVisibility(View.VISIBLE);
                image.setImageResource(R.drawable.status_stationary);
                break;
            default:
                break;
        }
    }

    /**
     * Acts only when the load layout is visible, so later calls do not touch the content
     * visibility.
     */
    private void hideLoadLayout() {
        if (loadLayout.getVisibility() == View.VISIBLE) {
            loadLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // myApp is first assigned here, so every listener and redraw below depends on this having
        // run.
        myApp = (MyApplication) activity.getApplicationContext();
        httpreq = new HttpReq(activity);
        httpclient = myApp.getHttpclient();
        statuslist = new ArrayList<Status>();
        cal = Calendar.getInstance();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Acts on the service's refresh=true broadcast. It then redraws from data cached on
                // the application object instead of fetching.
                if (intent.getBooleanExtra("refresh", false)) {
                    refreshList(myApp.getSlist());
                    refreshWorkers(myApp.getWorkerHashMap());
                    lastupdate.setText(getString(R.string.lastupdate)+" "+DateTool.dateToString(myApp.lastStatusUpdate, "yyyy-MM-dd HH:mm:ss"));
                    lastupdatelong = myApp.lastStatusUpdate;
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        };

        // Final so the anonymous listeners below can capture it. The one list is reused for every
        // fetch they start.
        final List<NameValuePair> params = new ArrayList<>(1);
        params.add(new BasicNameValuePair("filter", ""));

        // getSlist must return a non-null list here, because size() is called on it directly.
        if (myApp.getSlist().size() != 0) {
            refreshList(myApp.getSlist());
            refreshWorkers(myApp.getWorkerHashMap());
        }

        lastupdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the swipe and refresh() paths, a tap here does not hide the load layout.
                if (!dataGetting && !myApp.gettingdata) {
                    dataGetting = true;
                    if (ConnectionDetector.isConnectingToInternet(activity)) {
                        new getAllStatus().execute(params);
                    } else {
                        dataGetting = false;
                        // A duration of 0 is Toast.LENGTH_SHORT.
                        Toast.makeText(activity, R.string.interneterror, 0).show();
                    }
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // While a fetch is running the gesture is ignored, and that running chain stops
                // the spinner when it finishes.
                if (!dataGetting && !myApp.gettingdata) {
                    dataGetting = true;
                    hideLoadLayout();
                    if (ConnectionDetector.isConnectingToInternet(activity)) {
                        new getAllStatus().execute(params);
                    } else {
                        dataGetting = false;
                        // The spinner must be stopped by hand here because no task will run to
                        // stop it.
                        swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(activity, R.string.interneterror, 0).show();
                    }
                }
            }
        });
    }

    /**
     * Public entry point with the same guards as the swipe path, for callers outside this
     * fragment.
     */
    public void refresh() {
        if (!dataGetting && !myApp.gettingdata) {
            dataGetting = true;
            List<NameValuePair> params = new ArrayList<>(1);
            params.add(new BasicNameValuePair("filter", ""));
            hideLoadLayout();
            if (ConnectionDetector.isConnectingToInternet(activity)) {
                new getAllStatus().execute(params);
            } else {
                dataGetting = false;
                Toast.makeText(activity, R.string.interneterror, 0).show();
            }
        }
    }

    /**
     * Only types below 6 become slices. Each slice gets its own renderer, added in the same order,
     * so the i-th renderer colours the i-th slice.
     */
    private void drawChart(List<Status> list) {
        InitializeChart();
        for (int i = 0; i < list.size(); i++) {
            Status status = list.get(i);
            if (status.getType() < 6) {
                mSeries.add(getName(status.getType()) + " " + status.getVehicle(), status.getVehicle());
                SimpleSeriesRenderer mRendere = new SimpleSeriesRenderer();
                mRendere.setColor(getColor(status.getType()));
                mRenderer.addSeriesRenderer(mRendere);
            }
        }
        if (mChartView != null) {
            mChartView.repaint();
        }
    }

    /**
     * Redraws from cached data and is skipped entirely while dataGetting is set. carSum comes from
     * the cached value, not recomputed from the list. Collections.sort reorders the passed list in
     * place, which is the list cached on myApp.
     */
    private void refreshList(ArrayList<Status> list) {
        if (!dataGetting) {
            dataGetting = true;
            table.removeAllViews();
            addTitle();
            List<Status> mStatuslist = new ArrayList<Status>();
            mStatuslist.clear();
            carSum = myApp.carsum;
            chartTitle.setText(activity.getString(R.string.carcount) + " " + carSum);
            Collections.sort(list, new CustomComparator());
            for (int i = 0; i < list.size(); i++) {
                Status m = list.get(i);
                mStatuslist.add(m);
                double perc = (double) m.getVehicle() * 100 / (double) carSum;
                String percent = new DecimalFormat("#.0").format(perc) + "";
                addRow(m.getType(), percent, m.getVehicle() + "", m.getRecenttime(), m.getOldtime(), i);
            }
            drawChart(mStatuslist);
            dataGetting = false;
        }
    }

    /**
     * findItem(3) finds the item added in onCreateOptionsMenu. It is visible only when the
     * "statusnotification" preference is true, which defaults to false.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem analytics = menu.findItem(3);
        if (!sharedPreferences.getBoolean("statusnotification", false)) {
            analytics.setVisible(false);
        } else {
            analytics.setVisible(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts arrive only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(br, new IntentFilter("service"));
        // A fetch or a service update while paused makes the cache newer than what is shown. Only
        // the list is redrawn here, not the worker indicators.
        if(lastupdatelong < myApp.lastStatusUpdate) {
            refreshList(myApp.getSlist());
            lastupdate.setText(getString(R.string.lastupdate) + " " + DateTool.dateToString(myApp.lastStatusUpdate, "yyyy-MM-dd HH:mm:ss"));
            lastupdatelong = myApp.lastStatusUpdate;
        }
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(br);
        super.onPause();
    }

    /**
     * Diagonal in inches by Pythagoras on the physical width and height. For example, 1080 × 1920
     * px at 440 dpi gives sqrt(2.45² + 4.36²), about 5.0, so the regular layout is used.
     */
    public Double getDisplaySize() {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) activity).getWindowManager().getDefaultDisplay().getMetrics(dm);
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        return Math.sqrt(x + y);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EcoLog.d(TAG, resultCode + "");
        // -1 is Activity.RESULT_OK, so a LogOff is created only when request 1 succeeds.
        if (requestCode == 1) {
            if (resultCode == -1)
                logoff = new LogOff(activity);
        }
    }

    // Display metrics are read once and cached for all later conversions
    private int dpToPxConverter(Context context, int sizeDP) {
        if (metrics == null) {
            metrics = context.getResources().getDisplayMetrics();
            density = metrics.density;
        }
        // Adding 0.5 before truncating rounds to the nearest pixel: 12 dp at density 2.625 gives
        // 31.5 + 0.5 = 32.
        return (int) ((float) sizeDP * density + 0.5f);
    }

}
