package ro.pellenex.pelleNex.Settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;

import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.HttpReq;
import ro.pellenex.pelleNex.Tools.Preferences;

public class CustomServer extends Activity {
    private EditText customserver;
    private Preferences preferences;
    private Button ok, cancel;
    private HttpClient httpClient;
    private MyApplication myApp;
    private HttpReq httpreq;
    private LocalBroadcastManager lbm;
    private SharedPreferences.OnSharedPreferenceChangeListener listen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.customserver);

        preferences = new Preferences(CustomServer.this);
        customserver = (EditText) findViewById(R.id.customservertext);
        String empty = "";
        String Server = preferences.getCustomServer();
        lbm = LocalBroadcastManager.getInstance(CustomServer.this);
        httpreq = new HttpReq(CustomServer.this);

        if (Server.equals(empty))
            customserver.setText("http://");
        else
            customserver.setText(Server);

        ok = (Button) findViewById(R.id.ok);
        cancel = (Button) findViewById(R.id.scancel);
        myApp = (MyApplication) this.getApplication();
        httpClient = myApp.getHttpclient();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bare prefix alone is ignored, so no request is made for an empty address.
                if (!customserver.getText().toString().equals("http://"))
                    new checkurl().execute();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("server");
                // Value 1 is broadcast on "server" and stored as selectedservernumb, the same pair
                // that a successful check sets to 2.
                intent.putExtra("server", 1);
                lbm.sendBroadcast(intent);
                myApp.selectedservernumb = 1;
                CustomServer.this.finish();
            }
        });

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(listen = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Only this key reacts; other preference writes leave the activity open.
                if (key.equals("customserver")) {
                    myApp.setServer();
                    CustomServer.this.finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removes the listener so that a later change to the key no longer calls finish on this
        // activity.
        if (listen != null)
            PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(listen);
        super.onDestroy();
    }

    private class checkurl extends AsyncTask<List<NameValuePair>, Boolean, Boolean> {
        private MyDialog progress;

        @Override
        protected Boolean doInBackground(final List<NameValuePair>... params) {
            // Runs off the main thread. The image path is appended to the field text exactly as
            // typed.
            return httpreq.checkUrl(httpClient, customserver.getText().toString() + "/Images/pellenex_logo_favicon.png");
        }

        @Override
        protected void onPostExecute(Boolean b) {
            // The dialog created in onPreExecute is dismissed before either outcome is handled.
            if (progress.isShowing())
                progress.dismiss();
            if (b) {
                Intent intent = new Intent();
                intent.setAction("server");
                intent.putExtra("server", 2);
                lbm.sendBroadcast(intent);
                // Saving happens only after a successful check, so a failing address leaves the
                // stored one unchanged.
                preferences.saveCustomServer(customserver.getText().toString());
                myApp.setServer();
                myApp.selectedservernumb = 2;
                CustomServer.this.finish();
            } else {
                Toast.makeText(CustomServer.this, "Invalid url!", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            progress = new MyDialog(CustomServer.this);
            progress.show();
        }
    }
}
