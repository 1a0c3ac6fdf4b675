/*
 * Logs the user out as soon as it is built, using the application's HTTP client, then on the main
 * thread finishes the main screen if that is the context, stops the alarm and clears the
 * application's alarm flag.
 */
package ro.pellenex.pelleNex.Tools;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;

import ro.pellenex.pelleNex.Activity.MainActivity;
import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.notification.Alarm;

public class LogOff {

	private MyApplication myapp;
	private Alarm alarm;
	private HttpReq httpreq;
	private HttpClient httpclient;
	private Context context;

	public LogOff(Context con) {
		context = con;
		httpreq = new HttpReq(context);
		myapp = (MyApplication) con.getApplicationContext();
		httpclient = myapp.getHttpclient();
		alarm = new Alarm(con);
		// The request starts in the constructor, so creating a LogOff is itself the logout.
		new logOff().execute();
	}

	private class logOff extends
			AsyncTask<List<NameValuePair>, Boolean, String> {
		private MyDialog progress;

		@Override
		protected void onPreExecute() {
		}

		@SuppressWarnings("rawtypes")
		@Override
		protected String doInBackground(List... params) {
			String res = "";
			httpreq.logOut(httpclient, context);
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			// Finishes the context only when it is the main screen. Any other context fails the
			// cast silently, and the alarm is still stopped.
			try {
				((MainActivity) context).finish();
			} catch (Exception e) {
			}
			alarm.stopAlarm();
			// Cleared after stopAlarm so the flag matches the stopped alarm.
			myapp.isalarmsetted = false;
		}
	}
}
