/*
 * Fetches two lists from the server when the service receives an intent, and stores them for the
 * rest of the app. onCreate sets up the HTTP helper, the application object and the preferences.
 * onHandleIntent then calls getClients, which starts a client-list request for admin users only
 * and always starts an event-type request. Each request runs in an AsyncTask whose onPostExecute
 * parses the JSON array response and writes the result either to MyApplication.clients or to the
 * saved available event types.
 */
package ro.pellenex.pelleNex.Services;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.Database.Types.Client;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.Tools.HttpReq;
import ro.pellenex.pelleNex.Tools.Preferences;

public class SyncService extends IntentService {
    private HttpReq mHttpReq;
    private MyApplication myApplication;
    private Preferences preferences;


    public SyncService() {
        super("SyncService");
    }

    /**
     * Builds one Client per array element from its clientId and label. On a JSONException the
     * stack trace is printed and the clients parsed before the bad element are returned, so
     * malformed input yields an empty or partial list rather than null.
     */
    private ArrayList<Client> clientJSON_Parser(String responseHttp) {
        ArrayList<Client> client = new ArrayList<>();

        try {
            JSONArray array = new JSONArray(responseHttp);

            for (int i = 0; i < array.length(); i++) {
                JSONObject arrayObject = (JSONObject) array.get(i);
                Client newClient = new Client();

                newClient.setClientId(arrayObject.getInt("clientId"));
                newClient.setLabel(arrayObject.getString("label"));

                client.add(newClient);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return client;
    }

    /**
     * Collects the integer "Id" of each object. Any JSON error is swallowed and the ids read so
     * far are returned.
     */
    private ArrayList<Integer> eventTypesJSON_Parser(String responseHttp) {
        ArrayList<Integer> eventTypes = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(responseHttp);

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                int id = obj.getInt("Id");
                eventTypes.add(id);
            }
        } catch (JSONException ignored) {
        }
        return eventTypes;
    }

    private void getAvailableEvents() {
        getEventTypesAsync mg = new getEventTypesAsync();
        mg.execute();
    }

    private class getEventTypesAsync extends AsyncTask<Void, String, String> {
        @Override
        protected String doInBackground(Void... params) {
            return mHttpReq.getData(myApplication.getHttpclient(), myApplication.link
                    + "/Event/GetEventTypes", null);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A null response leaves the previously saved event types untouched.
            if (s != null) {
                preferences.setAvailableEventTypes(eventTypesJSON_Parser(s));
            }
        }
    }

    private void getClients() {
        // Non-admin users skip the client request but still fetch event types below.
        if (myApplication.getCurrentUser().getAdmin()) {
            List<NameValuePair> param = new ArrayList<>();

            param.add(new BasicNameValuePair("useAssociatedUserId", "false"));
            param.add(new BasicNameValuePair("userToken", "0"));
            param.add(new BasicNameValuePair("filter", ""));
            param.add(new BasicNameValuePair("includeAllEntitiesOption", "true"));
            param.add(new BasicNameValuePair("includeDistributorsVendors", "false"));
            param.add(new BasicNameValuePair("returnAllResults", "true"));
            getClientsAsync mg = new getClientsAsync();
            mg.execute(param);
        }
        getAvailableEvents();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        myApplication = (MyApplication) getApplicationContext();
        mHttpReq = new HttpReq(this);
        preferences = new Preferences(this);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        getClients();
    }

    private class getClientsAsync extends AsyncTask<List<NameValuePair>, String, String> {
        @Override
        protected String doInBackground(List<NameValuePair>... lists) {
            // The parameter list built in getClients arrives here as lists[0].
            return mHttpReq.getData(myApplication.getHttpclient(),
                    myApplication.link + "/Vehicle/GetClientList?", lists[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            MyApplication.clients = clientJSON_Parser(s);
        }
    }
}
