/*
 * Holds the data cached for one car and time window, and can fill it from the server through a
 * chain of two requests. getTracks sends the car id and the UTC window to the grid endpoint
 * through getTrackList, and jsonParserTrack turns the reply into tracks. When there are any
 * tracks, drawRoute asks the track-data endpoint for those track ids over the device-time window
 * through getAnaLysis, and jsonParserAnalysis turns that reply into map, chart and carimage.
 * context, httpreq, httpclient and myApplication are public fields the constructor does not set,
 * and the chain dereferences them, so they must be assigned before getTracks. Each request shows a
 * MyDialog until its reply arrives.
 */
package ro.pellenex.pelleNex.types.Cache;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.Database.Types.Refuel;
import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.ConnectionDetector;
import ro.pellenex.pelleNex.Tools.HttpReq;
import ro.pellenex.pelleNex.Tools.Measurement;
import ro.pellenex.pelleNex.types.ChartData;
import ro.pellenex.pelleNex.types.Road;
import ro.pellenex.pelleNex.types.Route;
import ro.pellenex.pelleNex.types.StopPoint;

public class CacheItem {

    public Context context;
    /**
     * Sent as requestedMeasurementType in the track-data request.
     */
    private final int measurementtype = 10243;

    public static int carBearing;

    public boolean isLive;
    public String date1UTC;
    public String date2UTC;
    public String startdate;
    public String enddate;
    public int carID;
    public Road map;
    public ArrayList<ChartData> chart;
    public ArrayList<Route> tracks;
    public MyApplication myApplication;
    public String carimage;
    public HttpReq httpreq;
    public HttpClient httpclient;
    public HashMap<String, StopPoint> stopPoints;
    public ArrayList<Refuel> refuels;

    /**
     * When built by Cache, the UTC strings are MM/dd/yyyy HH:mm:ss and startdate and enddate are
     * the same instants in device time as yyyy-M-d-H-m-s; map, chart, tracks and the other data
     * fields start as null.
     */
    public CacheItem(String pDate1UTC, String pDate2UTC, String pStartDate,
                     String pEndDate, boolean pIsLive, int pcarID) {
        date1UTC = pDate1UTC;
        date2UTC = pDate2UTC;
        enddate = pEndDate;
        startdate = pStartDate;
        isLive = pIsLive;
        carID = pcarID;
    }

    private void drawRoute() {
        // Cleared before the request is sent, so chart stays empty until the analysis reply is
        // parsed.
        chart = new ArrayList<ChartData>();
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);

        String ids = "";
        // Joins track ids with plus signs and none after the last, so ids 5, 8 and 9 give 5+8+9.
        for (int i = 0; i < tracks.size() - 1; i++) {
            ids += tracks.get(i).getId() + "+";
        }
        ids += tracks.get(tracks.size() - 1).getId();

        params.add(new BasicNameValuePair("trackId", "" + ids));
        params.add(new BasicNameValuePair("requestedMeasurementType", ""
                + measurementtype));
        params.add(new BasicNameValuePair("noEarlierThan", startdate));
        params.add(new BasicNameValuePair("noLaterThan", enddate));

        new getAnaLysis().execute(params);
    }


    /**
     * doInBackground runs the HTTP call off the UI thread, while onPreExecute and onPostExecute
     * run on it, so the dialog is shown before the call and dismissed, and the reply parsed,
     * afterwards.
     */
    private class getAnaLysis extends
            AsyncTask<List<NameValuePair>, Boolean, String> {
        private MyDialog progress;

        @Override
        protected String doInBackground(List<NameValuePair>... params) {

            return httpreq.getData(httpclient, myApplication.link
                    + "/Analysis/GetTrackData?", params[0]);
        }

        @Override
        protected void onPostExecute(final String response) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
            // A JSONException is ignored, leaving map and chart with whatever was filled before
            // it.
            try {
                jsonParserAnalysis(response);
            } catch (JSONException e) {

            }
        }

        @Override
        protected void onPreExecute() {
            progress = new MyDialog(context);
            progress.show();
        }
    }


    /**
     * Expects a root with array t of tracks. Each track holds m, a list of positions with latitude
     * a, longitude o and ignition i, and d, a list of readings. The root also holds string c for
     * carimage. map is replaced on every call, while chart keeps appending to the list drawRoute
     * created.
     */
    private void jsonParserAnalysis(String pJson) throws JSONException {
        map = new Road();
        new ChartData();
        JSONObject json = new JSONObject(pJson);
        JSONArray array = json.getJSONArray("t");
        for (int i = 0; i < array.length(); i++) {
            JSONObject retObj = (JSONObject) array.get(i);

            JSONArray mObj = retObj.getJSONArray("m");

            int mlength = mObj.length();
            for (int k = 0; k < mlength; k++) {
                JSONObject c = mObj.getJSONObject(k);
                LatLng latLng = new LatLng(c.getDouble("a"), c.getDouble("o"));
                long ignition = c.getLong("i");
                Measurement measurement = new Measurement(ignition, latLng);
                // Each position goes into the map twice, once with its ignition for analysis and
                // once as a plain point.
                map.addAnalysisPosition(measurement);
                map.addPosition(latLng);
            }

            JSONArray dObj = retObj.getJSONArray("d");
            int length = dObj.length();
            for (int k = 0; k < length; k++) {
                JSONObject value = dObj.getJSONObject(k);
                Boolean ignition = null;
                Double tankLevel = 0.0d;
                String date = "";
                // Only readings with tl become chart points; i equal to 1 means ignition on, and
                // any other value means off.
                if (value.has("tl")) {
                    ignition = value.getInt("i") == 1 ? true : false;

                    if (value.has("tl"))
                        tankLevel = value.getDouble("tl");

                    date = value.getString("d");
                    ChartData dataItem = new ChartData();
                    dataItem.ignition = ignition;
                    dataItem.tankLevel = tankLevel;
                    dataItem.setDate(date);
                    chart.add(dataItem);
                }
            }
        }
        // Read last, so a missing c throws after map and chart are already filled.
        carimage = json.getString("c");
    }

    private class getTrackList extends
            AsyncTask<List<NameValuePair>, Boolean, String> {
        private MyDialog progress;

        @Override
        protected String doInBackground(List<NameValuePair>... params) {

            return httpreq.getData(httpclient, myApplication.link
                    + "/Analysis/GetGridData?", params[0]);
        }

        @Override
        protected void onPostExecute(final String response) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
            try {
                // A parse failure only prints the stack trace; tracks keeps the rows parsed before
                // it and no analysis request follows.
                jsonParserTrack(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            progress = new MyDialog(context);
            progress.show();
        }
    }

    /**
     * First reply of the chain: turns each "Items" row into a Route, then starts drawRoute when
     * tracks is not empty. An
     * empty "Items" array leaves tracks empty, which drawRoute cannot handle.
     */
    private void jsonParserTrack(String pJson) throws JSONException {
        JSONObject json = new JSONObject(pJson);
        JSONArray array = json.getJSONArray("Items");
        // tracks is replaced, not appended to, on each reply.
        tracks = new ArrayList<Route>();

        // Parse all rows
        for (int i = 0, length = array.length(); i < length; i++) {
            Route track = new Route();
            JSONObject rowi = array.getJSONObject(i);
            track.setPlace(rowi.getString("EndPositionName"));
            track.setDate(rowi.getString("StartDate"));
            track.setArrivalDate(rowi.getString("ArrivalDate"));
            track.setDistance(rowi.getDouble("Length"));
            track.setVelocity(rowi.getDouble("AvgSpeed"));
            track.setDistancetime(rowi.getDouble("Duration"));
            track.setTimestop(rowi.getDouble("StopDuration"));
            track.setStartFuel(rowi.getDouble("StartFuelLevel"));
            track.setEndFuel(rowi.getDouble("EndFuelLevel"));
            track.setIdletime(rowi.getDouble("IdleTime"));
            track.setId(rowi.getInt("TrackId"));
            tracks.add(track);
        }
        if (!tracks.isEmpty()) {
            drawRoute();
        }
    }

    /**
     * Starts the chain; without a connection it only shows a toast and nothing is fetched.
     */
    private void getTracks() {
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        params.add(new BasicNameValuePair("vehicleId", "" + carID));
        // The grid request uses the UTC strings, while the analysis request uses the device-time
        // ones.
        params.add(new BasicNameValuePair("fromDate", date1UTC));
        params.add(new BasicNameValuePair("toDate", date2UTC));
        params.add(new BasicNameValuePair("resolveLocations", "true"));
        if (ConnectionDetector.isConnectingToInternet(context)) {
            new getTrackList().execute(params);
        } else {
            Toast.makeText(
                    context,
                    context.getResources().getString(
                            R.string.interneterror), Toast.LENGTH_LONG).show();
        }
    }
}
