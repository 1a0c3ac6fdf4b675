/*
 * Hosts a vehicle screen whose TabHost holds four tabs (map, chart, tracks, reports), each backed
 * by a child fragment placed into its tab container. The last tab is restored from the stored app
 * state, and every tab switch writes its window name back to that state. Visibility of the search
 * and refresh layouts depends on whether a car is selected and on the stored day number, where 0
 * goes with the live display date. Picking a car goes through CarSearchActivity for a result: the
 * choice is read from MyApplication, saved as the last selected car, and the current tab's child
 * is re-initialized. A background task then queries live data to set the application's dieselmeter
 * flag. onAttach must run first, since it supplies the context that Preferences, the tab views and
 * the background task all use.
 */
package ro.pellenex.pelleNex.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.Activity.CarSearchActivity;
import ro.pellenex.pelleNex.Activity.MainActivity;
import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tabs.Fuel;
import ro.pellenex.pelleNex.Tabs.Reports;
import ro.pellenex.pelleNex.Tabs.carMapGoogle;
import ro.pellenex.pelleNex.Tabs.carRoad;
import ro.pellenex.pelleNex.Tools.AnalyticsHelper;
import ro.pellenex.pelleNex.Tools.Constants;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.Tools.Interfaces.SelectedDateChangeListener;
import ro.pellenex.pelleNex.Tools.Interfaces.VehicleSearchListener;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.types.Car;

/**
 * Fragment for vehicle page
 */
public class VehicleFragment extends Fragment implements View.OnClickListener,
        VehicleSearchListener, SelectedDateChangeListener{

    private final static String TAG = "Vehicles";
    /**
     * Request code for CarSearchActivity; searchVehicle and both click paths use it, so
     * onActivityResult handles every launch the same way.
     */
    private final static int CAR_SEARCH = 123;
    /**
     * These constants are 1-based and stored in currentTab, while reloadLastState uses 0-based
     * TabHost indexes, so MAP_TAB is 1 but the map tab sits at index 0.
     */
    private final static int MAP_TAB = 1;
    private final static int CHART_TAB = 2;
    private final static int TRACK_TAB = 3;
    private final static int REPORT_TAB = 4;

    private TabHost mTabHost;
    private ImageView menuImage;
    private LinearLayout searchLayout;
    private LinearLayout refreshLayout;
    /**
     * Holds one of the *_TAB constants and is set only by updateTab; onClick, dateChanged and
     * onActivityResult dispatch on it.
     */
    private int currentTab;

    private MyTextView selectedCar;

    //fragments
    private carMapGoogle mapFragment;
    private carRoad trackFragment;
    private Fuel chartFragment;
    private Reports reportsFragment;
    private Context context;

    /**
     * When a flag is true, the next updateTab for that tab replaces the container with the child
     * fragment instead of refreshing it, then clears the flag; onAttach and onViewCreated set all
     * four.
     */
    private boolean reloadMap = false;
    private boolean reloadChart = false;
    private boolean reloadRoad = false;
    private boolean reloadReport = false;
    private Preferences preferences;

    /**
     * These strings serve both as TabSpec ids and as FragmentManager tags, so the tabId from
     * onTabChanged feeds straight into updateTab and findFragmentByTag.
     */
    private final String FRAGMENT_MAP = "MAP";
    private final String FRAGMENT_CHART = "CHART";
    private final String FRAGMENT_TRACK = "TRACK";
    private final String FRAGMENT_REPORT = "REPORT";

    /**
     * function who set last selected tab
     * */
    private void reloadLastState() {
        // Slot 1 of the stored state holds the window name; a state of length 1 or less falls back
        // to the map tab.
        String appState [] = preferences.getAppState();
        if (appState.length > 1) {
            // Window names map to TabHost indexes in the order onViewCreated adds the tabs: 0 map,
            // 1 chart, 2 tracks, 3 reports; an unknown name selects the map tab.
            switch (appState[1]) {
                case Constants.Window.MAP:
                    // The change listener is not registered yet, so updateTab is called directly
                    // here to load the child fragment.
                    mTabHost.setCurrentTab(0);
                    updateTab(FRAGMENT_MAP);
                    break;
                case Constants.Window.CHART:
                    mTabHost.setCurrentTab(1);
                    updateTab(FRAGMENT_CHART);
                    break;
                case Constants.Window.TRACKS:
                    mTabHost.setCurrentTab(2);
                    updateTab(FRAGMENT_TRACK);
                    break;
                case Constants.Window.REPORTS:
                    mTabHost.setCurrentTab(3);
                    updateTab(FRAGMENT_REPORT);
                    break;
                default:
                    mTabHost.setCurrentTab(0);
                    updateTab(FRAGMENT_MAP);
                    break;
            }
        } else {
            mTabHost.setCurrentTab(0);
            updateTab(FRAGMENT_MAP);
        }

        // The listener is attached only after the first selection, so restoring the tab goes
        // through the explicit updateTab call above.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                updateTab(tabId);
            }
        });
    }

    /**
     * function who will change the current tab view
     * @param tabId = tab id
     * */
    private void updateTab(String tabId) {

        // Starts a fresh two-slot state that keeps slot 0 from the stored one; slot 1 stays "" for
        // an unmatched tabId, which reloadLastState later treats as the map tab.
        String appState[] = {preferences.getAppState()[0], ""};

        final FragmentManager manager = getFragmentManager();

        // A day number of 0 is the live mode set up in onViewCreated; only then is the refresh
        // button offered.
        int size = preferences.getDayNumber();
        switch (tabId) {
            case FRAGMENT_MAP:
                appState[1] = Constants.Window.MAP;
                currentTab = MAP_TAB;
                // A hidden search layout means a car is selected; while it is shown, refresh
                // visibility is left as it is.
                if (searchLayout.getVisibility() == View.GONE) {
                    if (size == 0) {
                        refreshLayout.setVisibility(View.VISIBLE);
                    } else {
                        refreshLayout.setVisibility(View.GONE);
                    }
                }
                AnalyticsHelper.LogEvent(context, this, AnalyticsHelper.Event.CLICK, AnalyticsHelper.Type.TAB, "Map");

                // If the child is already registered under this tag and no reload is pending, it
                // is only asked to refresh. Otherwise it is put into the map container under the
                // tag, so a later findFragmentByTag call can find it.
                if (!reloadMap && manager.findFragmentByTag(tabId) != null) {
                    mapFragment.refreshIfNeeds();

                } else {
                    manager.beginTransaction().replace(R.id.map_tab, mapFragment, tabId).commit();
                    reloadMap = false;
                }
                break;
            case FRAGMENT_CHART:
                appState[1] = Constants.Window.CHART;
                currentTab = CHART_TAB;
                if (searchLayout.getVisibility() == View.GONE) {
                    if (size == 0) {
                        refreshLayout.setVisibility(View.VISIBLE);
                    } else {
                        refreshLayout.setVisibility(View.GONE);
                    }
                }
                AnalyticsHelper.LogEvent(context, this, AnalyticsHelper.Event.CLICK, AnalyticsHelper.Type.TAB, "Chart");

                if (!reloadChart && manager.findFragmentByTag(tabId) != null) {
                    chartFragment.refreshIfNeeds();

                } else {
                    manager.beginTransaction().replace(R.id.chart_tab, chartFragment, tabId).commit();
                    reloadChart = false;
                }
                break;
            case FRAGMENT_TRACK:
                appState[1] = Constants.Window.TRACKS;
                currentTab = TRACK_TAB;
                if (searchLayout.getVisibility() == View.GONE) {
                    if (size == 0) {
                        refreshLayout.setVisibility(View.VISIBLE);
                    } else {
                        refreshLayout.setVisibility(View.GONE);
                    }
                }
                AnalyticsHelper.LogEvent(context, this, AnalyticsHelper.Event.CLICK, AnalyticsHelper.Type.TAB, "Track");

                if (!reloadRoad && manager.findFragmentByTag(tabId) != null) {
                    trackFragment.refreshIfNeeds();

                } else {
                    manager.beginTransaction().replace(R.id.tracks_tab, trackFragment,tabId).commit();
                    reloadRoad = false;
                }
                break;
            case FRAGMENT_REPORT:

                appState[1] = Constants.Window.REPORTS;
                currentTab = REPORT_TAB;
                // Refresh is always hidden on the reports tab; dateChanged and onActivityResult
                // also leave it out there.
                refreshLayout.setVisibility(View.GONE);
                AnalyticsHelper.LogEvent(context, this, AnalyticsHelper.Event.CLICK, AnalyticsHelper.Type.TAB, "Report");

                if (!reloadReport && manager.findFragmentByTag(tabId) != null) {
                    // The reports child has no refreshIfNeeds call here; an existing instance is
                    // re-initialized instead.
                    reportsFragment.initView();

                } else {
                    manager.beginTransaction().replace(R.id.reports_tab, reportsFragment, tabId).commit();
                    reloadReport = false;
                }
                break;
        }

        // Saved on every switch so that reloadLastState can restore this tab later.
        preferences.setAppState(appState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() returns the layout that onCreateView inflated, because onViewCreated runs
        // after it.
        selectedCar = (MyTextView) getView().findViewById(R.id.vehicle_text);
        selectedCar.setOnClickListener(this);

        mTabHost = (TabHost) getView().findViewById(R.id.tab_host);
        // A TabHost found by id needs setup() before addTab.
        mTabHost.setup();

        // New child instances are created below, so the first updateTab for each tab must commit a
        // replace transaction.
        reloadMap = true;
        reloadChart = true;
        reloadRoad = true;
        reloadReport = true;
        //initialization fragment object
        mapFragment = new carMapGoogle();
        // Each child gets this fragment as its VehicleSearchListener so it can open the car search
        // through searchVehicle.
        mapFragment.setVehicleSearchListener(this);

        chartFragment = new Fuel();
        chartFragment.setVehicleSearchListener(this);

        trackFragment = new carRoad();
        trackFragment.setVehicleSearchListener(this);

        reportsFragment = new Reports();
        reportsFragment.setVehicleSearchListener(this);

        // Depends on context from onAttach; each new view resets the day number to 0 and the
        // display date to live, then registers for dateChanged.
        preferences = new Preferences(context);
        preferences.setDayNumber(0);
        preferences.setDisplayDate(getString(R.string.live));
        preferences.setSelectedDateChangeListener(this);

        menuImage = (ImageView) getView().findViewById(R.id.icon_menu);
        // The menu icon is tinted only when the configured server source equals one fixed value.
        if (preferences.getServerSource().equals("https://fleet.example")) {
            menuImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.romgaz));
        }

        getView().findViewById(R.id.back_layout).setOnClickListener(this);

        searchLayout = (LinearLayout)getView().findViewById(R.id.search_layout);
        searchLayout.setOnClickListener(this);

        refreshLayout = (LinearLayout) getView().findViewById(R.id.refresh_layout);
        refreshLayout.setOnClickListener(this);

        //add tabs
        TabHost.TabSpec tab1 = mTabHost.newTabSpec(FRAGMENT_MAP);
        tab1.setIndicator(getTabView(1, true));
        tab1.setContent(R.id.map_tab);
        mTabHost.addTab(tab1);

        TabHost.TabSpec tab3 = mTabHost.newTabSpec(FRAGMENT_CHART);
        tab3.setIndicator(getTabView(2, true));
        tab3.setContent(R.id.chart_tab);
        mTabHost.addTab(tab3);

        TabHost.TabSpec tab5 = mTabHost.newTabSpec(FRAGMENT_TRACK);
        tab5.setIndicator(getTabView(3, true));
        tab5.setContent(R.id.tracks_tab);
        mTabHost.addTab(tab5);

        TabHost.TabSpec tab7 = mTabHost.newTabSpec(FRAGMENT_REPORT);
        tab7.setIndicator(getTabView(4, true));
        tab7.setContent(R.id.reports_tab);
        mTabHost.addTab(tab7);

        // Must come after the tabs are added and the search and refresh layouts are looked up,
        // because updateTab reads both layouts.
        reloadLastState();

        // Stored as {serverId, number}; only an array of exactly two is restored, and a
        // non-numeric id makes parseInt throw NumberFormatException.
        String appState[] = preferences.getLastSelectedCar();
        final MyApplication myApplication = ((MyApplication)context.getApplicationContext());
        if (appState.length == 2) {
            Car selectedVehicle = new Car();
            selectedVehicle.setServerId(Integer.parseInt(appState[0]));
            selectedVehicle.setNumber(appState[1]);
            myApplication.setSelectedCar(selectedVehicle);
            myApplication.setSelectedCardNumber(appState[1]);
            myApplication.setSelectedCarId(Integer.parseInt(appState[0]));
        }

        //set selected car
        selectedCar.setText(myApplication.getSelectedCarNumber());
        // Empty text means no car is chosen, so the placeholder shows and the search layout stays
        // visible; otherwise search is hidden and refresh follows the day number, which was reset
        // to 0 above.
        if (selectedCar.getText().length() == 0) {
            selectedCar.setText(R.string.selectcar);

        } else {
            searchLayout.setVisibility(View.GONE);
            if (preferences.getDayNumber() == 0) {
                refreshLayout.setVisibility(View.VISIBLE);
            } else {
                refreshLayout.setVisibility(View.GONE);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_vehicle, container, false);
    }

    /**
     * function who generate the view for tab
     * @param tab =  tab number
     * @param hideText = if the text is visible or not
     * @return view
     * */
    public View getTabView(int tab, boolean hideText) {
        // Inflated with no parent; the TabHost attaches it once it is set as a tab indicator.
        View v = LayoutInflater.from(context).inflate(R.layout.tab_view, null, false);
        ImageView img = (ImageView) v.findViewById(R.id.icon);
        MyTextView txt = (MyTextView) v.findViewById(R.id.title);

        // onViewCreated passes true for every tab, so the titles set below stay hidden there.
        txt.setVisibility(hideText?View.GONE:View.VISIBLE);
        // Tab numbers 1 to 4 match the *_TAB constants; any other value keeps the layout's default
        // icon and text.
        switch (tab) {
            case 1:
                img.setImageResource(R.drawable.ic_action_map);
                txt.setText(R.string.map);
                break;
            case 2:
                img.setImageResource(R.drawable.ic_action_chart);
                txt.setText(R.string.chart);
                break;
            case 3:
                img.setImageResource(R.drawable.ic_action_clock);
                txt.setText(R.string.tracks);
                break;
            case 4:
                img.setImageResource(R.drawable.ic_action_report);
                txt.setText(R.string.report);
                break;
        }

        return v;
    }

    /**
     * function who opens the car search
     * */
    @Override
    public void searchVehicle() {

        // Uses the same request code as the click handlers, so children that call this get the
        // same result handling.
        startActivityForResult(new Intent(context, CarSearchActivity.class), CAR_SEARCH);
    }

    /**
     * function who will be called when the date have changed
     * */
    @Override
    public void dateChanged() {

        // Example: day 0 on the chart tab with a car selected shows refresh; day 3, the reports
        // tab, or a visible search layout hides it.
        int size = preferences.getDayNumber();
        if (size == 0 && currentTab != REPORT_TAB && searchLayout.getVisibility() == View.GONE) {
            refreshLayout.setVisibility(View.VISIBLE);
        } else {
            refreshLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refresh_layout:
                AnalyticsHelper.LogEvent(context, this.getClass(), AnalyticsHelper.Event.CLICK, AnalyticsHelper.Type.BUTTON, "Refresh");
                // There is no REPORT_TAB case because the refresh layout is always hidden on that
                // tab.
                switch (currentTab) {
                    case MAP_TAB:
                        mapFragment.refreshLive();
                        break;
                    case CHART_TAB:
                        chartFragment.refreshLive();
                        break;
                    case TRACK_TAB:
                        trackFragment.refreshLive();
                        break;
                }
                break;
            case R.id.search_layout:
                startActivityForResult(new Intent(context, CarSearchActivity.class), CAR_SEARCH);
                AnalyticsHelper.LogEvent(context, this.getClass(), AnalyticsHelper.Event.CLICK, AnalyticsHelper.Type.BUTTON, "Search");
                break;
            case R.id.back_layout:
                ((MainActivity)context).menuClick(new View(context));
                AnalyticsHelper.LogEvent(context, this.getClass(), AnalyticsHelper.Event.CLICK, AnalyticsHelper.Type.BUTTON, "Menu");
                break;
            case R.id.vehicle_text:
                startActivityForResult(new Intent(context, CarSearchActivity.class), CAR_SEARCH);
                AnalyticsHelper.LogEvent(context, this.getClass(), AnalyticsHelper.Event.CLICK, AnalyticsHelper.Type.BUTTON, "Vehicle_text");
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The search layout is hidden and refresh may be shown even when the search returns
        // without RESULT_OK.
        if (requestCode == CAR_SEARCH) {
            if (resultCode == Activity.RESULT_OK) {
                String [] appState = new String[2];
                // The chosen car is read from MyApplication rather than from the result Intent;
                // data is not read.
                Car selectedVehicle = ((MyApplication)context.getApplicationContext()).getSelectedCar();
                // Starts the dieselmeter check for the new car's server id in the background.
                new initDieselmeter().execute(selectedVehicle.getServerId());
                // Writes the same {id, number} layout that onViewCreated reads back.
                appState[0] = selectedVehicle.getServerId() + "";
                appState[1] = selectedVehicle.getNumber();
                preferences.setLastSelectedCar(appState);
                selectedCar.setText(((MyApplication)context.getApplicationContext()).getSelectedCarNumber());
                // Only the child of the current tab is re-initialized for the new car.
                switch (currentTab) {
                    case MAP_TAB:
                        mapFragment.initView();
                        break;
                    case CHART_TAB:
                        chartFragment.initView();
                        break;
                    case TRACK_TAB:
                        trackFragment.initView();
                        break;
                    case REPORT_TAB:
                        reportsFragment.initView();
                        break;
                }
            }
            searchLayout.setVisibility(View.GONE);
            int size = preferences.getDayNumber();
            // Only shows the button in live mode, off the report tab. It does not hide it for a
            // past day.
            if (size == 0 && currentTab != REPORT_TAB) {
                refreshLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        // The stored context is used throughout this class; the reload flags ensure each tab
        // replaces its child after a reattach.
        super.onAttach(context);
        reloadMap = true;
        reloadChart = true;
        reloadRoad = true;
        reloadReport = true;
        this.context = context;
    }

    /**
     * Check if car have dieselmeter
     * */
    private class initDieselmeter extends AsyncTask<Integer, Boolean, String[]> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String[] doInBackground(Integer... integers) {

            int hasDieselmeter = 0;
            List<NameValuePair> param = new ArrayList<NameValuePair>(1);
            // The vehicle id is passed as text, along with fixed values for the other two
            // parameters.
            param.add(new BasicNameValuePair("vehicleId", integers[0] + ""));
            param.add(new BasicNameValuePair("forThisManyMinutes", "0"));
            param.add(new BasicNameValuePair("noFutureMeasurements", "true"));

            // The request URL is the application's link plus the live-data path; the response is
            // parsed as a JSON array whose first element holds an object under "V_".
            String response = HttpRequests.getData(context, ((MyApplication) context.getApplicationContext()).link + "/Live/GetLiveData?", param);

            String data[] = new String[]{"0.0", "0.0", "0.0", ""};

            try{
                // Any JSONException, including an empty array at get(0), skips the assignment
                // below, leaving the application flag as it was.
                JSONObject liveDataJObject = ((JSONObject) new JSONArray(response).get(0)).getJSONObject("V_");
                // Without a "DM" key the flag is set to false. Any value above 0 means the
                // vehicle has one.
                if (liveDataJObject.has("DM")) {
                    hasDieselmeter = liveDataJObject.getInt("DM");
                }
                ((MyApplication)context.getApplicationContext()).hasDieselmeter = (hasDieselmeter > 0);
            }catch (JSONException e){
                e.printStackTrace();
            }
            // Always returns the default array built above; the response never changes it.
            return data;
        }

        @Override
        protected void onPostExecute(String[] strings) {

        }
    }
}
