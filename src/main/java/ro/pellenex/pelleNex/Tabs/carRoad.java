/*
 * Shows one vehicle's trips for a chosen day, with totals for distance, driving, stop and idle
 * time and fuel. A day is picked from the day dialog, a swipe, the refresh item or a visibility
 * change. getTracks then either takes the day from the cache or calls getList, which builds a time
 * window with getDates and fetches trips in the background. jsonParser fills the trip list and
 * updates the selected car's fuel flags. If the car has a diesel meter it chains getRefuels, whose
 * parser caches the day; either way setDataTexts finally fills the totals. The stored day index
 * and label in Preferences, plus the list and refuels fields, are shared by every step.
 */
package ro.pellenex.pelleNex.Tabs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.Database.Types.Refuel;
import ro.pellenex.pelleNex.Dialog.Confirm;
import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.Listadapters.RoadAdapter;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Settings.Settings;
import ro.pellenex.pelleNex.Tools.ConnectionDetector;
import ro.pellenex.pelleNex.Tools.CustomDialogs;
import ro.pellenex.pelleNex.Tools.EcoLog;
import ro.pellenex.pelleNex.Tools.HttpReq;
import ro.pellenex.pelleNex.Tools.Interfaces.VehicleSearchListener;
import ro.pellenex.pelleNex.Tools.LogOff;
import ro.pellenex.pelleNex.Tools.MultiTool;
import ro.pellenex.pelleNex.Tools.OnSwipeTouchListener;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.Tools.UnitTools;
import ro.pellenex.pelleNex.types.Cache.Cache;
import ro.pellenex.pelleNex.types.Cache.CacheItem;
import ro.pellenex.pelleNex.types.Route;

/**
 * Day indexes used throughout: 0 is a live window, 1 today, 2 yesterday, and any n above that is n
 * - 1 days before today. onCreateView must bind the views and create preferences before
 * onViewCreated wires listeners and loads data.
 */
public class carRoad extends Fragment {



    private String                                      TAG                     = "carRoad";

    private String                                      numb;
    private TextView                                    number;

    private RelativeLayout                              nodata;
    private ListView                                    routelist;
    /**
     * initView overwrites this from the application; -1 there means no vehicle is selected and
     * only the empty view is shown.
     */
    private int                                         carID                   = 0;

    /**
     * Trips of the shown day, replaced by each parse or cache hit and read by setDataTexts and the
     * refuel cache write.
     */
    private ArrayList<Route>                            list;
    private ArrayList<Refuel>                           refuels;


    private RoadAdapter                                 roadAdapter;
    private HttpClient                                  httpclient;
    private HttpReq                                     httpreq;
    private String[]                                    dates;
    private Context                                     activity;
    private Preferences                                 preferences;
    private TextView                                    datetext;
    /**
     * Compact UTC forms of the current window's ends, rewritten by every getDates call;
     * setDataTexts reads enddate for the fuel sum.
     */
    private String                                      enddate, startdate;
    private SimpleDateFormat                            dateFormatter;
    private MyApplication                               myapp;
    private LogOff                                      logoff;
    private VehicleSearchListener                       vehicleSearchListener;

    private TextView                                    sum, distance, time, consumption;
    private TextView                                    stoptime, fuel, pausetime, refuel;
    private RelativeLayout                              datelayout;
    private LinearLayout                                contentlayout;
    private SharedPreferences.OnSharedPreferenceChangeListener        listen;
    /**
     * Reference day taken when the view is created; the day labels and checkDateValidity count
     * days back from it.
     */
    private Calendar                                    newDate;

    /**
     * Menu item ids; the refresh item is only visible while the live window is selected.
     */
    private final int                                   REFRESH                 = 1;

    private final int                                   SETTINGS                = 2;
    private final int                                   EXIT                    = 5;
    private final int                                   HELP                    = 6;

    private DatePickerDialog                            fromDatePickerDialog;
    /**
     * Days back from today of the shown day, set by the swipe handlers as the stored index minus
     * one.
     */
    private int                                         roadDay                 = 0;

    private MenuItem                                    refresh;
    private RelativeLayout                              content, emptyContent;
    private LinearLayout                                hideableFuelLayout;
    private LinearLayout                                fuelLayout;

    /**
     * While true, swipes do not change the day.
     */
    private Boolean                                     multiselect             = false;


    /**
     * Compares today's midnight with the reference day's midnight moved roadDay days back;
     * Calendar.compareTo yields 1, 0 or -1. With the reference day being today and roadDay 2 the
     * chosen day is two days earlier, so the result is 1; with roadDay 0 it is 0, and with roadDay
     * -1 (live) it is -1.
     */
    private int checkDateValidity () {

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        today.add(Calendar.DATE, 0);

        Calendar chosen = (Calendar) newDate.clone();
        chosen.set(Calendar.HOUR_OF_DAY, 0);
        chosen.set(Calendar.MINUTE, 0);
        chosen.set(Calendar.SECOND, 0);
        chosen.set(Calendar.MILLISECOND, 0);
        chosen.add(Calendar.DATE, 0 - roadDay);
        return today.compareTo(chosen);

    }


    /**
     * Fetches routes for the window built in getList. The progress dialog is shown before the
     * request and dismissed after it. A JSONException clears the list and totals and is reported to
     * the user.
     */
    private class getlist extends AsyncTask<List<NameValuePair>, Boolean, String> {

        /**
         * Created in onPreExecute on the main thread, so it exists before onPostExecute checks it.
         */
        MyDialog                                        progressDialog;

        @Override
        protected String doInBackground(List<NameValuePair>... nameValuePairs) {

            // Runs off the main thread; the returned string is handed to onPostExecute on the main
            // thread.
            return httpreq.getData(httpclient, myapp.link + "/Analysis/GetGridData?", nameValuePairs[0]);
        }

        @Override
        protected void onPostExecute(String s) {

            // Dismissed before parsing so the dialog also closes when parsing fails.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                jsonParser(s);
            } catch (JSONException e) {
                e.printStackTrace();
                showLoadError();
            }
        }

        @Override
        protected void onPreExecute() {

            progressDialog = new MyDialog(activity);
            progressDialog.show();
        }

    }




    /**
     * Fetches refuels for the window built in getRefuels. Only after this request succeeds are the
     * results cached and the totals shown; a parse failure clears the list and totals.
     */
    private class getRefuelAsync extends AsyncTask<List<NameValuePair>, Boolean, String> {

        /**
         * Created in onPreExecute on the main thread, so it exists before onPostExecute checks it.
         */
        MyDialog                                        progressDialog;

        @Override
        protected String doInBackground(List<NameValuePair>... nameValuePairs) {

            // Same window as the trip request, but sent as from and to instead of fromDate and
            // toDate.
            return httpreq.getData(httpclient, myapp.link + "/Analysis/GetRefuelData?", nameValuePairs[0]);
        }

        @Override
        protected void onPostExecute(String s) {

            // Dismissed before parsing so the dialog also closes when parsing fails.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                jsonParserREfuel(s);
            } catch (JSONException e) {
                e.printStackTrace();
                showLoadError();
            }
        }

        @Override
        protected void onPreExecute() {

            progressDialog = new MyDialog(activity);
            progressDialog.show();
        }

    }


    /**
     * Replaces both lists with empty ones and gives the list a fresh empty adapter. It then
     * recomputes the totals from those empty lists, so the trip count reads 0 and no stale data
     * stays on screen.
     */
    private void showLoadError() {
        list = new ArrayList<Route>();
        refuels = new ArrayList<Refuel>();
        roadAdapter = new RoadAdapter(list, activity);
        routelist.setAdapter(roadAdapter);
        routelist.setVisibility(View.GONE);
        nodata.setVisibility(View.VISIBLE);
        setDataTexts();
        Toast.makeText(activity, getResources().getString(R.string.interneterror), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds eight choices: live, today, yesterday and five dated labels. Index 3 is labelled two
     * days before the reference day, and index 7 six days before.
     */
    private void dateSelectorDialog(){

        String[] c = new String[8];
        c[0] = getString(R.string.live);
        c[1] = getString(R.string.today);
        c[2] = getString(R.string.yesterday);

        for (int i = 3; i < c.length; i++) {
            c[i] = getDisplayDate(i);
        }
        final String[] choices = c;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.selectdate));
        // The stored index is preselected, so the dialog opens on the day currently shown.
        builder.setSingleChoiceItems(choices,preferences.getDayNumber(),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                datetext.setText(choices[position]);
                preferences.setDayNumber(position);
                preferences.setDisplayDate(choices[position]);
                // Forces onCreateOptionsMenu to run again, so the refresh item appears only when
                // live was picked.
                getActivity().invalidateOptionsMenu();
                // Goes through getTracks so a day already in the cache is shown without a request.
                getTracks(position);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns the window for a day index, start then end. Index 1 gives today 00:00:00 to
     * 23:59:59, index 2 the same span for yesterday. Index 0 (live) starts 20 minutes before now
     * and ends at 23:59:59 of tomorrow. Both calendars hold local time but are formatted in UTC,
     * so the strings carry the UTC instant of local midnight. As a side effect it overwrites the
     * dates, startdate and enddate fields.
     */
    private String[] getDates(int number) {

        dates = new String[2];

        SimpleDateFormat mirror = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        mirror.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Turns the dialog index into days back, so live becomes -1 and today 0.
        number = number - 1 ;

        Calendar tomorrow = Calendar.getInstance();

        if (number == -1) {
            // Live window: 20 minutes in milliseconds before the current moment.
            tomorrow.setTimeInMillis(tomorrow.getTimeInMillis() -1000*60*20 );
        } else {
            EcoLog.d(TAG,"newDate: " + mirror.format(newDate.getTime()));
            tomorrow.set(Calendar.HOUR_OF_DAY, 0);
            tomorrow.set(Calendar.MINUTE, 0);
            tomorrow.set(Calendar.SECOND, 0);
            tomorrow.set(Calendar.MILLISECOND, 0);
            tomorrow.add(Calendar.DATE, 0 - number);
        }


        EcoLog.d(TAG, mirror.format(tomorrow.getTime()));
        dates[0] = mirror.format(tomorrow.getTime());

        Calendar tomorrow2 = Calendar.getInstance();
        tomorrow2.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow2.set(Calendar.MINUTE, 0);
        // A second of -1 at 00:00 is normalised when add computes the fields, giving 23:59:59 of
        // the previous day. Adding 1 - number days then lands on the end of the chosen day; for
        // live (number -1) it is two days ahead, the end of tomorrow.
        tomorrow2.set(Calendar.SECOND,-1);
        tomorrow2.set(Calendar.MILLISECOND, 0);
        tomorrow2.add(Calendar.DATE, 1 - number);
        dates[1] = mirror.format(tomorrow2.getTime());

        SimpleDateFormat mirror2 = new SimpleDateFormat("yyyy-M-d-H-m-s");
        mirror2.setTimeZone(TimeZone.getTimeZone("UTC"));

        startdate = mirror2.format(tomorrow.getTime());
        enddate = mirror2.format(tomorrow2.getTime());

        return dates;
    }


    /**
     * Label for dialog index n: the reference day moved 1 - n days and formatted with the app's
     * date format. Index 3 gives two days before, matching getDates(3), which starts two days
     * before today.
     */
    private String getDisplayDate (int number) {
        Calendar cal = (Calendar) newDate.clone();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 1);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DATE, 1 - number);
        return new SimpleDateFormat(getString(R.string.dateformat)).format(cal.getTime());
    }

    /**
     * Sends the vehicle id and the window ends and asks for location names. For example, index 2
     * yields fromDate and toDate covering yesterday.
     */
    private void getList(int caseof) {

        String[] dates = getDates(caseof);

        List<NameValuePair> nameVal = new ArrayList<NameValuePair>(1);
        nameVal.add(new BasicNameValuePair("vehicleId", "" + carID));
        nameVal.add(new BasicNameValuePair("fromDate", dates[0]));
        nameVal.add(new BasicNameValuePair("toDate", dates[1]));
        nameVal.add(new BasicNameValuePair("resolveLocations", "true"));

        // When offline, only a toast is shown; the current list and totals stay as they were.
        if (ConnectionDetector.isConnectingToInternet(activity)) {

            new getlist().execute(nameVal);

        } else {
            Toast.makeText(activity, getResources().getString(R.string.interneterror), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Called from jsonParser only when the car has a diesel meter, with the stored day index, so
     * it covers the same window as the trips just parsed.
     */
    private void getRefuels(int caseof) {


        String[] dates = getDates(caseof);

        List<NameValuePair> nameVal = new ArrayList<NameValuePair>(1);
        nameVal.add(new BasicNameValuePair("vehicleId", "" + carID));
        nameVal.add(new BasicNameValuePair("from", dates[0]));
        nameVal.add(new BasicNameValuePair("to", dates[1]));

        if (ConnectionDetector.isConnectingToInternet(activity)) {

            new getRefuelAsync().execute(nameVal);

        } else {
            Toast.makeText(activity, getResources().getString(R.string.interneterror), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Shows a day from the cache when possible. It falls back to a trip request when the cache has
     * no entry, or has an entry without tracks.
     */
    private void getTracks(int caseof) {


        CacheItem item = Cache.checkInterval(caseof, carID, false);
        /**
         * nu avem as tracuri in cache pt caseolo ala
         */
        if (item == null) {
            getList(caseof);
        } else {

            // A cache hit restores both trips and refuels, so setDataTexts gets the same inputs as
            // after a full fetch.
            list = item.tracks;
            if (list != null) {
                if(list.size() == 0) {
                    routelist.setVisibility(View.GONE);
                    nodata.setVisibility(View.VISIBLE);
                } else {
                    routelist.setVisibility(View.VISIBLE);
                    nodata.setVisibility(View.GONE);
                }

                refuels = item.refuels;
                roadAdapter = new RoadAdapter(list, activity);
                routelist.setAdapter(roadAdapter);
                setDataTexts();

            } else {
                getList(caseof);
            }

        }


    }

    /**
     * Parses the trip response. Any missing required key throws JSONException, and getlist then
     * clears the screen through showLoadError.
     */
    private void jsonParser(String in) throws JSONException {
        EcoLog.d(TAG, "jsonParser");
        list = new ArrayList<Route>();


        JSONObject json = new JSONObject(in);
        JSONArray jsonArray = json.getJSONArray("Items");
        int lenght = jsonArray.length();

        // The car's fuel flags are updated before the loop because each trip reads them to decide
        // which fuel fields to parse.
        if (!json.isNull("HasCanReader")) {
            myapp.getSelectedCar().setHasCanFuel(json.getBoolean("HasCanReader"));
        }
        if (!json.isNull("HasFlowGauge")) {
            myapp.getSelectedCar().setHasFuelGauge(json.getBoolean("HasFlowGauge"));
        }

        if (!json.isNull("PreferredFuelSource")) {
            int prefFuelSource = json.getInt("PreferredFuelSource");
            myapp.getSelectedCar().preferredFuelSource = prefFuelSource;

        }

        if (!json.isNull("PresetConsumption")) {
            double presetConsumption = json.getDouble("PresetConsumption");
            myapp.getSelectedCar().presetConsumption = presetConsumption;
        }


        for (int i = 0; i < lenght; i++) {

            Route route = new Route();
            JSONObject object = jsonArray.getJSONObject(i);

            route.setPlace(object.getString("EndPositionName"));
            route.setDate(object.getString("StartDate"));
            route.setArrivalDate(object.getString("ArrivalDate"));
            route.setDistance(object.getDouble("Length"));
            route.setVelocity(object.getDouble("AvgSpeed"));
            route.setDistancetime(object.getDouble("Duration"));
            route.setTimestop(object.getDouble("StopDuration"));
            route.setStartFuel(object.getDouble("StartFuelLevel"));
            route.setEndFuel(object.getDouble("EndFuelLevel"));
            route.setIdletime(object.getDouble("IdleTime"));
            route.setId(object.getInt("TrackId"));
            route.setPrivate(object.getBoolean("IsPrivate"));
            route.setMergedIds(object.getString("MergedTrackIds"));

            // Read only from the first trip; with no trips the previous hasDieselmeter value is
            // kept.
            if (i == 0) {
                myapp.hasDieselmeter = object.getInt("DieselMeterCount") > 0;
            }

            // CAN fuel values are optional per trip and are skipped when null.
            if (myapp.getSelectedCar().getHasCanFuel()) {
                if (!object.isNull("StartCANFuel")) {
                    route.setStartCanFuel(object.getDouble("StartCANFuel"));
                }
                if (!object.isNull("EndCANFuel")) {
                    route.setEndCanFuel(object.getDouble("EndCANFuel"));
                }
            }

            // Unlike the CAN values, FuelGauge is required when the car has a gauge; a missing key
            // fails the whole parse.
            if (myapp.getSelectedCar().getHasFuelGauge()) {
                route.setFuelGauge(object.getDouble("FuelGauge"));
            }
            list.add(route);
        }


        if(list.size() == 0) {
            routelist.setVisibility(View.GONE);
            nodata.setVisibility(View.VISIBLE);
        } else {
            routelist.setVisibility(View.VISIBLE);
            nodata.setVisibility(View.GONE);
        }
        roadAdapter = new RoadAdapter(list, activity);
        routelist.setAdapter(roadAdapter);
        // With a diesel meter the totals wait for the refuel request; otherwise they are filled
        // now from trips alone.
        if (myapp.hasDieselmeter) {
            getRefuels(preferences.getDayNumber());
        } else {
            setDataTexts();
        }

    }

    /**
     * Parses the refuel response into the refuels field; each entry needs all five keys, or the
     * parse fails.
     */
    private void jsonParserREfuel(String in) throws JSONException {
        EcoLog.d(TAG, "jsonParser");
        refuels = new ArrayList<Refuel>();


        JSONObject json = new JSONObject(in);
        JSONArray jsonArray = json.getJSONArray("Refuels");
        int lenght = jsonArray.length();

        for (int i = 0; i < lenght; i++) {

            Refuel rff = new Refuel();
            JSONObject object = jsonArray.getJSONObject(i);

            rff.quantity = object.getDouble("Q");
            rff.startDate = object.getString("ST");
            rff.endDate = object.getString("ET");
            rff.startFuelLevel = object.getDouble("IFL");
            rff.endFuelLevel = object.getDouble("FFL");
            refuels.add(rff);
        }

        // The only cache write in this class. It stores the day under the stored index together
        // with the trips parsed just before.
        Cache.addTrack(preferences.getDayNumber(), list, carID, refuels);

        setDataTexts();

    }

    /**
     * roadDay counts days back from the shown day (day dialog index - 1), so a left swipe moves
     * one day toward today. It is allowed only while the shown day is strictly before today, which
     * keeps it off future days.
     */
    private void leftSwipe() {
        roadDay = preferences.getDayNumber() - 1;
        if (!multiselect) {
            if (checkDateValidity() == 1) {
                // Index 3 gives roadDay 2, a valid day, so roadDay becomes 1 and showDay(2) shows
                // yesterday. From today (index 1) or live the check fails and nothing changes.
                showDay(--roadDay + 1);
            }
        }

    }

    /**
     * Moves one day into the past with no lower limit on the date. Index 0 (live) goes to 1
     * (today), and index 3 goes to 4.
     */
    private void rightSwipe() {
        roadDay = preferences.getDayNumber() - 1;
        if (!multiselect) {
            showDay(++roadDay + 1);
        }
    }

    /**
     * Shows the day of a dialog index as picking it in the day dialog does: label, stored day,
     * then its trips from the server.
     */
    private void showDay(int position) {
        // Indexes 1 and 2 get the same labels as in the day dialog; other indexes use
        // getDisplayDate.
        String label = position == 1 ? getString(R.string.today)
                : position == 2 ? getString(R.string.yesterday) : getDisplayDate(position);
        datetext.setText(label);
        preferences.setDayNumber(position);
        preferences.setDisplayDate(label);
        getActivity().invalidateOptionsMenu();
        // Calls getList directly, so a swipe always requests the day from the server rather than
        // checking the cache first.
        getList(position);
    }

    private void updateDateString(int daysBack) {
        Calendar cal = (Calendar) newDate.clone();
        cal.add(Calendar.DATE, 0 - daysBack);
        newDate.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        roadDay = 0;
        datetext.setText(dateFormatter.format(cal.getTime()));
    }

    @Override
    public void onAttach(Context activity) {
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EcoLog.d(TAG, "" + resultCode);
        // Request code 1 is the exit confirmation started from the menu; only a confirmed result
        // creates the LogOff.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            logoff = new LogOff(activity);
        }
    }

    /**
     * Fills the summary views from list and refuels; it needs both views and list to be set.
     */
    private void setDataTexts() {

        // The trip count is the list size, so an empty day shows 0.
        sum.setText(list.size() + "");

        double meterfuel = 0;
        if (refuels != null) {
            for (int i = 0; i < refuels.size(); i++) {
                // Metered fuel is the plain sum of refuel quantities; for example 30 and 12.5 make
                // 42.5.
                meterfuel += refuels.get(i).quantity;
            }
        }

        double fuelsum = 0;
        double distancesum = 0;
        double timesum = 0;
        double stopsum = 0;
        double pausesum = 0;

        // Called only for its side effect of setting enddate for the stored day, which getFuelSum
        // needs on the next line.
        getDates(preferences.getDayNumber());

        fuelsum = MultiTool.getFuelSum(refuels, list, enddate, activity);

        for (int i = 0; i < list.size(); i++) {
            distancesum += list.get(i).getDistance();
            timesum += list.get(i).getDistancetimeDouble();
            stopsum += list.get(i).getTimestopDouble();
            pausesum += list.get(i).getIdletimeDouble();
        }

        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        distance.setText(decimalFormat.format(distancesum) + " " + UnitTools.getDistanceUnit());
        time.setText(Route.convertTime(timesum));
        stoptime.setText(Route.convertTime(stopsum));
        pausetime.setText(Route.convertTime(pausesum));


        if (!myapp.hasDieselmeter) {
            fuelLayout.setVisibility(View.GONE);
        } else {
            fuelLayout.setVisibility(View.VISIBLE);
            // In live mode only the fuel level at the end of the last trip is shown; the fuel and
            // consumption rows are hidden.
            if (preferences.getDayNumber() == 0) {
                hideableFuelLayout.setVisibility(View.GONE);
                if (list.size() > 0) {
                    refuel.setText(list.get(list.size() - 1).getEndFuel() + " " + UnitTools.getLiquidCapacityUnit());
                }
            } else {
                hideableFuelLayout.setVisibility(View.VISIBLE);
                DecimalFormat dec = new DecimalFormat("0.0");

                // A negative fuel sum shows placeholders instead of a number and a consumption.
                if (fuelsum < 0) {
                    fuel.setText("***");
                    consumption.setText("***");
                } else {
                    fuel.setText(dec.format(fuelsum) + " " + UnitTools.getLiquidCapacityUnit());
                    String st = MultiTool.getConsumptionText(fuelsum, distancesum, timesum, activity);
                    consumption.setText(st);
                }

                if (refuels != null) {
                    // Shows the metered total with the refuel count, for example 42.5(2) for two
                    // refuels.
                    refuel.setText(dec.format(meterfuel) + "(" + refuels.size() + ")");
                }

            }

        }


    }

    /**
     * Builds the menu each time it is invalidated; the refresh item is shown as an action only for
     * the live window.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        refresh = menu.add(0, REFRESH, 0, activity.getResources().getString(R.string.refresh));
        refresh.setIcon(R.drawable.ic_refresh55);
        if (preferences.getDayNumber() == 0) {
            refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            refresh.setVisible(true);
        } else {
            refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            refresh.setVisible(false);
        }

        menu.add(0, SETTINGS, 0, activity.getResources().getString(R.string.preferences)).setIcon(android.R.drawable.ic_menu_preferences);


        menu.add(0, HELP, 0, activity.getResources().getString(R.string.help));
        menu.add(0, EXIT, 0, activity.getResources().getString(R.string.exit));


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Binds every view and creates preferences; onViewCreated and initView rely on these being
     * non-null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        View myView = inflater.inflate(R.layout.carroad, container, false);


        number = (TextView) myView.findViewById(R.id.number);
        routelist = (ListView) myView.findViewById(R.id.list);
        nodata = (RelativeLayout) myView.findViewById(R.id.nodata);
        datetext = (TextView) myView.findViewById(R.id.date);
        contentlayout = (LinearLayout) myView.findViewById(R.id.contentlist);
        datelayout = (RelativeLayout) myView.findViewById(R.id.datelayout);
        preferences = new Preferences(activity);

        sum = (TextView) myView.findViewById(R.id.sumtext);
        distance = (TextView) myView.findViewById(R.id.distancetext);
        time = (TextView) myView.findViewById(R.id.ignitiontext);
        stoptime = (TextView) myView.findViewById(R.id.stoptext);
        pausetime = (TextView) myView.findViewById(R.id.pausetext);
        fuel = (TextView) myView.findViewById(R.id.fueltext);
        consumption = (TextView) myView.findViewById(R.id.consumptiontext);
        refuel = (TextView) myView.findViewById(R.id.refueltext);
        fuelLayout = (LinearLayout) myView.findViewById(R.id.fuellayout);

        hideableFuelLayout = (LinearLayout) myView.findViewById(R.id.hideablefuel);

        content = (RelativeLayout) myView.findViewById(R.id.content);
        emptyContent = (RelativeLayout) myView.findViewById(R.id.empty_content);

        return myView;
    }

    /**
     * Reloads when the shown label no longer matches the stored one, when onViewCreated has not
     * yet set myapp, or when the selected vehicle changed.
     */
    public void refreshIfNeeds() {

        /**
         * verificam data
         */
        if (datetext != null && preferences != null && !datetext.getText().toString().equals(preferences.getDisplayDate())) {
            initView();
        } else {
            /**
             * verficam id masina
             */
            if (myapp == null || carID != myapp.getSelectedCarId()) {
                initView();
            }
        }


    }

    /**
     * Loads the live window through the cache check.
     */
    public void refreshLive() {
        getTracks(0);
    }

    /**
     * Runs after onCreateView, so the bound views and preferences are available here.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The request helper, application and shared HTTP client must be set before initView can
        // start a request.
        httpreq = new HttpReq(activity);
        myapp = (MyApplication) activity.getApplicationContext();
        httpclient = myapp.getHttpclient();

        // The reference day is fixed here; the day labels count back from this moment.
        newDate = Calendar.getInstance();

        View view1 = new View(activity);
        view1.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        // A 300 px empty footer, added as not selectable, leaves space below the last trip.
        routelist.addFooterView(view1, null, false);

        // Swipes on the content area move the shown day.
        contentlayout.setOnTouchListener(new OnSwipeTouchListener(activity) {
            public void onSwipeRight() {
                rightSwipe();
            }

            public void onSwipeLeft() {
                leftSwipe();
            }

        });

        dateFormatter = new SimpleDateFormat(activity.getString(R.string.dateFormat));
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar newCalendar = (Calendar) newDate.clone();
        fromDatePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                newDate.set(year, monthOfYear, dayOfMonth);
                roadDay = 0;
                if (checkDateValidity() == 1 || checkDateValidity() == 0) {
                    datetext.setText(dateFormatter.format(newDate.getTime()));
                    getList(roadDay);
                } else {
                    Toast.makeText(activity, "Future Date not allowed!", Toast.LENGTH_SHORT).show();
                }


            }

        }, newDate.get(Calendar.YEAR), newDate.get(Calendar.MONTH), newDate.get(Calendar.DAY_OF_MONTH));
        {
            Calendar cal = Calendar.getInstance();
            cal.set(2015,Calendar.JANUARY,1);
            fromDatePickerDialog.getDatePicker().setMinDate(cal.getTimeInMillis());
        }

        fromDatePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());

        // Tapping the date row opens the day dialog.
        datelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateSelectorDialog();
            }
        });


        // Loads the stored day for the selected vehicle once all of the above is in place.
        initView();



    }


    /**
     * Reads the selected vehicle from the application and shows either its stored day or the
     * no-vehicle view. It needs getView() to be non-null.
     */
    public void initView() {
        myapp = (MyApplication) activity.getApplicationContext();
        carID = myapp.getSelectedCarId();
        numb = myapp.getSelectedCarNumber();

        // With a vehicle, the stored label is restored first, so refreshIfNeeds sees it as
        // current, and then the stored day is loaded.
        if (carID != -1) {
            emptyContent.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);

            datetext.setText(preferences.getDisplayDate());
            getTracks(preferences.getDayNumber());
        } else {
            emptyContent.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
        }



        // Set again on each call. The tap does nothing until setVehicleSearchListener has supplied
        // a listener.
        getView().findViewById(R.id.no_vehicle_selected_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (vehicleSearchListener != null) {
                    vehicleSearchListener.searchVehicle();
                }
            }
        });

    }


    /**
     * HELP breaks out of the switch, so after the dialog the result comes from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent = null;
        switch (item.getItemId()) {

            case HELP:
                CustomDialogs.helpDialog(activity);
                break;
            case REFRESH:

                // Refresh requests the stored day directly, bypassing the cache.
                getList(preferences.getDayNumber());

                return true;

            case SETTINGS:

                startActivity(new Intent(activity, Settings.class));
                return true;

            case EXIT:

                // Request code 1 here is the one onActivityResult checks.
                intent = new Intent(activity, Confirm.class);
                intent.putExtra("text", activity.getString(R.string.exitconfirm));

                startActivityForResult(intent, 1);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The null checks cover calls made before onCreateView has bound the views or created
        // preferences.
        if (isVisibleToUser && datetext != null && preferences != null && !datetext.getText().toString().equals(preferences.getDisplayDate())) {
            initView();
        }
    }

    @Override
    public void onDestroy() {
        if (isResumed()) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
        super.onDestroy();
    }


    public void setVehicleSearchListener(VehicleSearchListener vehicleSearchListener) {
        this.vehicleSearchListener = vehicleSearchListener;
    }

    public void setnumber(String numb) {
        this.numb = numb;
    }


    /**
     * initView replaces this value with the application's selected vehicle id.
     */
    public void setCarID(int carID) {
        this.carID = carID;
    }

}
