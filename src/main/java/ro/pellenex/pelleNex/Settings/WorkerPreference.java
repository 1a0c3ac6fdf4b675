/*
 * Preference screen for one worker, which arrives as a serialized Worker inside the intent's
 * "bundle" extra. onCreate fills the screen from the locally saved late value, then asks the
 * server for the worker's status through the getWorkers task. workerjsonParser turns the JSON
 * reply into summaries, start/stop enabled states and an entry in the application's worker map.
 * Changing the interval or pressing start or stop sends a request in a background task and then
 * reruns getWorkers, so the screen shows the server's new state. Leaving the screen sends a local
 * "worker" broadcast.
 */
package ro.pellenex.pelleNex.Settings;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.CustomPreferenceActivity;
import ro.pellenex.pelleNex.Tools.DateTool;
import ro.pellenex.pelleNex.Tools.EcoLog;
import ro.pellenex.pelleNex.Tools.HttpReq;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.types.Worker;

public class WorkerPreference extends CustomPreferenceActivity {
    private Preferences preferences;
    private Worker worker;
    private Preference status, interval, start, stop;
    private PreferenceCategory pc;
    private EditTextPreference late, setinterval;
    /**
     * title holds the worker name and is the name sent to the server in every request.
     */
    private String title;
    private MyApplication myapp;
    private HttpReq httpreq;
    private HttpClient httpclient;
    private String TAG ="WorkerPreference";
    private LocalBroadcastManager lbm;

    /**
     * Copies the locally saved checked and late values, looked up by name, into the intent's
     * worker and shows late as the summary; preferences, late and worker must already be set.
     */
    private void getWorker() {
        Worker mworker = preferences.getWorker(worker.getName());
        worker.checked = mworker.checked;
        worker.late = mworker.late;
        late.setSummary(worker.getLateString());
    }

    /**
     * Maps server status codes to labels: 0 not loaded, 10 starting, 20 started, 40 stopping, 50
     * stopped, 60 executing; any other code leaves the summary unchanged.
     */
    private void setWorkerStatus(int workerstatus_) {
        switch (workerstatus_) {
            case 0:
                status.setSummary(getString(R.string.notloaded));
                break;
            case 10:
                status.setSummary(getString(R.string.starting));
                break;
            case 20:
                status.setSummary(getString(R.string.started));
                break;
            case 40:
                status.setSummary(getString(R.string.stopping));
                break;
            case 50:
                status.setSummary(getString(R.string.stopped));
                break;
            case 60:
                status.setSummary(getString(R.string.executing));
                break;
        }
    }
    /**
     * Parses a JSON array of worker records. Each record overwrites the fields of the single
     * worker object, so with several records the last one wins and the same instance is stored
     * under each record's name. The map is taken from the application and written back to it.
     */
    private void workerjsonParser(String data) throws JSONException {
        HashMap<String, Worker> wh = myapp.getWorkerHashMap();
        JSONArray jArray = new JSONArray(data);
        final int s = jArray.length();
        for (int i = 0; i < s; ++i) {
            JSONObject json_data = jArray.getJSONObject(i);
            String name = json_data.getString("Name");
            worker.setName(name);

            int statusid = json_data.getInt("StatusId");
            worker.setStatusID(statusid);

            String status = json_data.getString("Status");
            worker.setStatus(status);
            String date = json_data.getString("LastUpdate");
            // Keeps only the text before the first dot, dropping a fractional-seconds suffix such
            // as .123 before DateTool parses the rest as GMT.
            date = date.split("\\.")[0];// Remove "." and after digits
            long lu = DateTool.getGMTTime(date);
            worker.setLastUpdate(lu);
            long interval = json_data.getLong("Interval");
            worker.setInterval(interval);
            this.interval.setSummary(worker.getIntervalString());
            setWorkerStatus(statusid);

            wh.put(name, worker);

            // Status 50 (stopped) is the one state that enables start; every other status enables
            // stop instead.
            if (worker.getStatusID() != 50) {
                start.setEnabled(false);
                stop.setEnabled(true);
            } else if ((worker.getStatusID() == 50)) {
                stop.setEnabled(false);
                start.setEnabled(true);
            } else {
                start.setEnabled(false);

            }

        }
        myapp.setWorkerHashMap(wh);
    }
    @Override
    public void onBackPressed() {
        // Tells local listeners through a "worker" action broadcast that this screen is closing,
        // before the normal back handling finishes the activity.
        Intent it=new Intent();
        it.setAction("worker");
        lbm.sendBroadcast(it);        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.workerpreference);

        status = findPreference("status");
        pc = (PreferenceCategory) findPreference("worker");
        interval = findPreference("interval");
        late = (EditTextPreference) findPreference("maxlate");
        // A missing "bundle" extra makes this line fail with a NullPointerException.
        worker = (Worker) getIntent().getBundleExtra("bundle").getSerializable("worker");
        stop= findPreference("stop");
        start =findPreference("start");
        setinterval = (EditTextPreference)findPreference("setinterval");



        preferences = new Preferences(this);
        getWorker();
        title = worker.getName();
        pc.setTitle(title);
        myapp = (MyApplication) getApplication();
        httpreq = new HttpReq(this);
        httpclient = myapp.getHttpclient();
        // Requests the status for this worker by name; the reply is handled in
        // getWorkers.onPostExecute on the main thread.
        List<NameValuePair> p = new ArrayList<NameValuePair>(1);
        p.add(new BasicNameValuePair("workerNames", title));
        new getWorkers().execute(p);
        lbm = LocalBroadcastManager.getInstance(this);
        late.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false tells the preference framework not to store the value itself;
                // the worker copy is saved through Preferences instead, and only the summary
                // changes.
                worker.setLate(newValue + "");
                preferences.saveworker(worker.getName(), worker);

                late.setSummary(DateTool.parsetime(DateTool.timeToLong(newValue + "")));
                return false;
            }
        });





        setinterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // DateTool converts the entered time text to milliseconds, which are sent with the
                // worker name; returning false again keeps the framework from storing the text.
                long lontime = DateTool.timeToLong(newValue + "");
                List<NameValuePair> p = new ArrayList<NameValuePair>(2);
                p.add(new BasicNameValuePair("workerName", title));
                p.add(new BasicNameValuePair("milliseconds",lontime+""));
                new newWorkerInterval().execute(p);
                return false;
            }
        });

        stop.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference){
                List<NameValuePair> p = new ArrayList<NameValuePair>(2);
                // Asks the server for status 50, the code that enables start once getWorkers
                // reloads.
                p.add(new BasicNameValuePair("newStatus", 50 + ""));
                p.add(new BasicNameValuePair("workerName", title));
                new newWorkerStatus().execute(p);
                return false;
            }
        });
        start.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference){
                List<NameValuePair> p = new ArrayList<NameValuePair>(2);
                // Asks for status 20; afterwards the screen reloads the status from the server
                // instead of assuming the change took effect.
                p.add(new BasicNameValuePair("newStatus", 20 + ""));
                p.add(new BasicNameValuePair("workerName", title));
                new newWorkerStatus().execute(p);
                return false;
            }
        });
    }



    /**
     * Fetches the status list on a background thread and parses it on the main thread, with a
     * progress dialog shown from onPreExecute until the reply arrives.
     */
    private class getWorkers extends AsyncTask<List<NameValuePair>, Boolean, String> {
        private MyDialog progress;

        @Override
        protected String doInBackground(List<NameValuePair>... p) {
            return httpreq.getData(httpclient, myapp.link + "/ControlPanel/GetWorkerStatusList?", p[0]);
        }

        protected void onPostExecute(String s) {
            if (progress.isShowing())
                progress.dismiss();
            try {
                // A reply that is not a valid JSON array lands in the catch and shows the
                // internet-error toast; fields applied before the failure stay applied.
                workerjsonParser(s);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(WorkerPreference.this, R.string.interneterror, Toast.LENGTH_SHORT).show();
            }
            EcoLog.d(TAG, s);

        }

        @Override
        protected void onPreExecute() {
            progress = new MyDialog(WorkerPreference.this);
            progress.show();
        }

    }

    private class newWorkerInterval extends AsyncTask<List<NameValuePair>, Boolean, String> {
        private MyDialog progress;

        @Override
        protected String doInBackground(List<NameValuePair>... p) {
            // The POST result is not inspected; onPostExecute reloads the worker so the interval
            // summary shows the server's value.
            httpreq.httpPOST(httpclient, myapp.link + "/ControlPanel/SetWorkerInterval?", p[0]);
            return null;
        }

        protected void onPostExecute(String s)  {
            if (progress.isShowing())
                progress.dismiss();
            List<NameValuePair> p = new ArrayList<NameValuePair>(1);
            p.add(new BasicNameValuePair("workerNames", title));
            new getWorkers().execute(p);
        }

        @Override
        protected void onPreExecute() {
            progress = new MyDialog(WorkerPreference.this);
            progress.show();
        }

    }

    // update status,
    private class newWorkerStatus extends AsyncTask<List<NameValuePair>, Boolean, Boolean> {// NameValuePair "workerName"

        // "newStatus"
        private MyDialog progress;

        @Override
        protected Boolean doInBackground(List<NameValuePair>... p) {
            // The reply is ignored; onPostExecute reloads the status to show the outcome.
            httpreq.getData(httpclient, myapp.link + "/ControlPanel/SetWorkerStatus?", p[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            if (progress.isShowing())
                progress.dismiss();
            List<NameValuePair> p = new ArrayList<NameValuePair>(1);
            p.add(new BasicNameValuePair("workerNames", title));
            new getWorkers().execute(p);
            EcoLog.d(TAG, b + "");

        }

        @Override
        protected void onPreExecute() {
            progress = new MyDialog(WorkerPreference.this);
            progress.show();
        }

    }
}
