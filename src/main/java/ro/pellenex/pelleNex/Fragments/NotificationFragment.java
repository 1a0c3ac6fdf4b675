/*
 * Shows an events and calendar tab screen whose tabs are built only after a chain of background
 * requests finishes. onViewCreated prepares the header, buttons and preferences, then calls
 * getClients. Admins first fetch the client list into MyApplication.clients, and then every user
 * fetches the available event types into preferences. That last task dismisses the loading dialog
 * and, if the view still exists, calls initViews to add the two tabs and restore the last one.
 * updateTab swaps the matching child fragment into its container, adjusts the header title and the
 * reload and settings buttons, and stores the window name. The calendar child reports header
 * titles back through changeTitle.
 */
package ro.pellenex.pelleNex.Fragments;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.Activity.EventVehicleSettings;
import ro.pellenex.pelleNex.Activity.MainActivity;
import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.Database.Types.Client;
import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tabs.CalendarFragment;
import ro.pellenex.pelleNex.Tabs.EventsFragment;
import ro.pellenex.pelleNex.Tools.AnalyticsHelper;
import ro.pellenex.pelleNex.Tools.Constants;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.Tools.Interfaces.FragmentTitleChangeListener;
import ro.pellenex.pelleNex.Tools.Preferences;

public class NotificationFragment extends Fragment implements View.OnClickListener, FragmentTitleChangeListener {
    private MyApplication myApplication;
    private Preferences preferences;
    private ImageView menuImage;
    private MyTextView fragment_title;
    private Context activity;
    private LinearLayout reloadLayout, eventNotifications;
    private TabHost mTabHost;
    /**
     * A static reference to the same dialog as loadingDialog, assigned in onViewCreated, so code
     * outside this instance can reach it.
     */
    public static MyDialog progressDialog;
    private MyDialog loadingDialog;
    private EventsFragment eventsFragment;
    private CalendarFragment calendarFragment;

    private int currentTab;
    /**
     * These are tab identifiers used by getTabView and currentTab, not TabHost positions.
     * reloadLastState selects positions 0 and 1, which match the order in which initViews adds the
     * events and calendar tabs.
     */
    private static final int EVENTS_TAB = 1,CALENDAR_TAB = 2,NOTIFICATION_MANAGER_TAB = 3;
    private final String FRAGMENT_EVENTS = "EVENTS",FRAGMENT_CALENDAR = "CALENDAR";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_notification, container, false);
    }

    /**
     * Expects a JSON array of objects that each have an int clientId and a string label. Malformed
     * JSON or a missing key stops parsing, prints the exception and returns the clients read so
     * far, which may be an empty list.
     */
    private ArrayList<Client> clientJSON_Parser(String json){

        ArrayList<Client> list = new ArrayList<>();

        try{
            JSONArray responseArray = new JSONArray(json);
            for (int i=0;i<responseArray.length();i++){
                JSONObject client = (JSONObject)responseArray.get(i);
                Client c = new Client();
                c.setClientId(client.getInt("clientId"));
                c.setLabel(client.getString("label"));
                list.add(c);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        return list;

    }

    /**
     * Reads the int "Id" of each object in the array. A JSONException is swallowed silently and
     * the ids collected up to that point are returned.
     */
    private ArrayList<Integer> eventTypesJSON_Parser(String json){

        ArrayList<Integer> list = new ArrayList<>();

        try{
            JSONArray responseArray = new JSONArray(json);
            for (int i=0;i<responseArray.length();i++){
                JSONObject eventType = responseArray.getJSONObject(i);
                list.add(eventType.getInt("Id"));
            }
        }catch (JSONException e){}

        return list;

    }

    private void getAvailableEvents(){
        getEventTypesAsync async = new getEventTypesAsync();
        async.execute();
    }

    /**
     * Shows the loading dialog. Both branches end in getEventTypesAsync, whose onPostExecute is
     * where the dialog is dismissed.
     */
    private void getClients(){
        loadingDialog.show();
        if(myApplication.getCurrentUser().getAdmin()){
            List<NameValuePair> values = new ArrayList<>();
            values.add(new BasicNameValuePair("useAssociatedUserId","false"));
            values.add(new BasicNameValuePair("userToken","0"));
            values.add(new BasicNameValuePair("filter",""));
            values.add(new BasicNameValuePair("includeAllEntitiesOption","true"));
            values.add(new BasicNameValuePair("includeDistributorsVendors","false"));
            values.add(new BasicNameValuePair("returnAllResults","true"));

            getClientsAsync async = new getClientsAsync();
            async.execute(values);
        }
        else{
            getAvailableEvents();
        }
    }

    private class getClientsAsync extends AsyncTask<List<NameValuePair>, String,String>{

        @Override
        protected String doInBackground(List<NameValuePair>... lists) {
            // Runs on a background thread; lists[0] is the parameter list handed to execute in
            // getClients.
            return HttpRequests.getData(activity,myApplication.link+"/Vehicle/GetClientList?",lists[0]);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // A null response leaves the previous MyApplication.clients untouched. In either case
            // the chain continues to the event-types request, so the dialog still gets dismissed.
            if(response!=null)
                MyApplication.clients = clientJSON_Parser(response);
            getAvailableEvents();
        }
    }

    private class getEventTypesAsync extends AsyncTask<Void,String,String>{

        @Override
        protected String doInBackground(Void... voids) {
            // This request sends no parameters.
            return HttpRequests.getData(activity,myApplication.link+"/Event/GetEventTypes",null);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // A null response keeps the previously stored event types.
            if(response!=null)
                preferences.setAvailableEventTypes(eventTypesJSON_Parser(response));

            // The dialog is dismissed before the view check, so it closes even when the view is
            // already gone. In that case the method returns without building tabs, because
            // initViews calls getView().
            loadingDialog.dismiss();
            if(getView()==null)
                return;
            initViews();
        }
    }


    /**
     * Creates fresh child fragments each time it runs and registers this fragment as the
     * calendar's title listener, so changeTitle receives its header updates.
     */
    private void initViews(){
        eventsFragment = new EventsFragment();
        calendarFragment = new CalendarFragment();
        calendarFragment.setFragmentTitleChangeListener(this);

        getView().findViewById(R.id.back_layout).setOnClickListener(this);

        //Tab for events
        TabHost.TabSpec eventTab = mTabHost.newTabSpec(FRAGMENT_EVENTS);
        eventTab.setIndicator(getTabView(EVENTS_TAB,true));
        eventTab.setContent(R.id.events_tab);
        mTabHost.addTab(eventTab);

        //Tab for calendar
        TabHost.TabSpec calendarTab = mTabHost.newTabSpec(FRAGMENT_CALENDAR);
        calendarTab.setIndicator(getTabView(CALENDAR_TAB,true));
        calendarTab.setContent(R.id.calendar_tab);
        mTabHost.addTab(calendarTab);

        // This must come after both addTab calls, because reloadLastState selects tabs by
        // position.
        reloadLastState();

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingDialog = new MyDialog(activity);
        // The static field points at the same dialog instance.
        progressDialog = loadingDialog;
        myApplication = (MyApplication) activity.getApplicationContext();
        fragment_title = (MyTextView) getView().findViewById(R.id.vehicle_text);
        reloadLayout = (LinearLayout) getView().findViewById(R.id.reload_layout);
        reloadLayout.setOnClickListener(this);

        eventNotifications = (LinearLayout) getView().findViewById(R.id.event_notification_settings);
        eventNotifications.setOnClickListener(this);

        preferences = new Preferences(activity);
        menuImage = (ImageView) getView().findViewById(R.id.icon_menu);

        if(preferences.getServerSource().equals("https://fleet.example"))
            menuImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.romgaz));

        // When the first private user info entry is either of these two account names, the event
        // notification settings button is hidden.
        if(preferences.getPrivateUserInfo()[0].equals("demo") || preferences.getPrivateUserInfo()[0].equals("demoen"))
            eventNotifications.setVisibility(View.GONE);
        else
            eventNotifications.setVisibility(View.VISIBLE);

        mTabHost = (TabHost) getView().findViewById(R.id.tab_host);
        // setup() prepares the TabHost now; the tabs themselves are added later by initViews, once
        // the requests complete.
        mTabHost.setup();
        // The day number and display date are stored before getClients starts the request chain
        // that creates the child fragments.
        preferences.setDayNumber(0);

        preferences.setDisplayDate(getString(R.string.live));
        getClients();
    }

    @Override
    public void changeTitle(String title) {
        fragment_title.setText(title);
    }

    public View getTabView(int tabNr, boolean isBigTab) {
        View view = LayoutInflater.from(activity).inflate(R.layout.tab_view, null, false);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        MyTextView title = (MyTextView) view.findViewById(R.id.title);
        title.setVisibility(isBigTab ? View.GONE : View.VISIBLE);

        switch (tabNr){
            case NOTIFICATION_MANAGER_TAB:
                icon.setImageResource(R.drawable.ic_notification_history);
                title.setText(R.string.tracks);
                break;

            case CALENDAR_TAB:
                icon.setImageResource(R.drawable.ic_calendar);
                title.setText(R.string.calendar);
                break;

            case EVENTS_TAB:
                icon.setImageResource(R.drawable.ic_event);
                title.setText(R.string.events);
                break;
        }

        return view;
    }

    @Override
    public void onAttach(Context activity) {
        this.activity = activity;
        super.onAttach(activity);
    }

    private void reloadLastState(){
        String[] appState = preferences.getAppState();

        if (appState.length > 1) {
            switch (appState[1]){
                case Constants.Window.EVENTS:
                    mTabHost.setCurrentTab(0);
                    updateTab(FRAGMENT_EVENTS);
                    break;
                case Constants.Window.CALENDAR:
                    mTabHost.setCurrentTab(1);
                    updateTab(FRAGMENT_CALENDAR);
                    break;
                default:
                    mTabHost.setCurrentTab(0);
                    updateTab(FRAGMENT_EVENTS);
            }
        }
        else {
            mTabHost.setCurrentTab(0);
            updateTab(FRAGMENT_EVENTS);
        }

        // Installed after the initial selection, so restoring the tab does not run updateTab a
        // second time.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                updateTab(tabId);
            }
        });
    }

    private void updateTab(String tabId){
        FragmentManager fragmentManager = getFragmentManager();

        String[] newAppState = new String[2];
        // Slot 0 of the stored state is kept and slot 1 receives the new window name. Slot 1 stays
        // "" for an id that matches no case.
        newAppState[0] = preferences.getAppState()[0];
        newAppState[1] = "";

        switch (tabId) {
            case "NOTIFICATION":
                currentTab=NOTIFICATION_MANAGER_TAB;
                break;

            case FRAGMENT_CALENDAR:
                newAppState[1]=Constants.Window.CALENDAR;
                reloadLayout.setVisibility(View.VISIBLE);
                eventNotifications.setVisibility(View.GONE);

                // A stored value of 0 shows the plain calendar title. Any other value is treated
                // as a millisecond timestamp, formatted as dd/MM/yyyy and appended to the "last
                // update" text.
                if(preferences.getVehicleNotificationLastUpdate()==0)
                    fragment_title.setText(R.string.calendar);
                else {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                    fragment_title.setText(getString(R.string.lastupdate) + simpleDateFormat.format(preferences.getVehicleNotificationLastUpdate()));
                }

                currentTab=CALENDAR_TAB;
                AnalyticsHelper.LogEvent(activity,this, AnalyticsHelper.Event.CLICK,AnalyticsHelper.Type.TAB,"Calendar");
                // commitAllowingStateLoss lets the transaction run even after the state has been
                // saved. This matters because updateTab can be reached from an AsyncTask callback,
                // and the cost is that the change may be lost if the state is later restored.
                fragmentManager.beginTransaction().replace(R.id.calendar_tab, calendarFragment, tabId).commitAllowingStateLoss();
                break;

                case FRAGMENT_EVENTS:
                    newAppState[1]=Constants.Window.EVENTS;
                    reloadLayout.setVisibility(View.GONE);
                    // This repeats the account-name check from onViewCreated, because the calendar
                    // branch hides the button and switching back must show it again for other
                    // accounts.
                    eventNotifications.setVisibility(preferences.getPrivateUserInfo()[0].equals("demo") || preferences.getPrivateUserInfo()[0].equals("demoen") ? View.GONE : View.VISIBLE);
                    fragment_title.setText(R.string.events);
                    currentTab=EVENTS_TAB;
                    AnalyticsHelper.LogEvent(activity,this, AnalyticsHelper.Event.CLICK,AnalyticsHelper.Type.TAB,"Events");
                    fragmentManager.beginTransaction().replace(R.id.events_tab, eventsFragment, tabId).commitAllowingStateLoss();
                    break;
        }

        preferences.setAppState(newAppState);
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.reload_layout:{
                    // Reload acts only on the calendar tab. The events branch of updateTab hides
                    // the reload layout, so a click there is not expected.
                    switch (currentTab){
                        case CALENDAR_TAB:
                                calendarFragment.refresh();
                            break;
                    }
                break;
            }

            case R.id.event_notification_settings:{
                // Opens the EventVehicleSettings activity.
                startActivity(new Intent(activity, EventVehicleSettings.class));
                break;
            }

            // The cast requires the host activity to be MainActivity; any other host throws
            // ClassCastException. A new throwaway View is passed as the click source.
            case R.id.back_layout:{
                ((MainActivity)activity).menuClick(new View(activity));
                break;
            }

        }
    }
}
