/*
 * Signs the saved user in to the server and changes the server-side language through Android
 * background tasks that share one HttpReq helper and one Apache HTTP client. languageChange runs a
 * chain: initLang logs out and sends the saved language as clientCulture, then its onPostExecute
 * starts login with the stored credentials. The logOff task chains the same way into saveLang,
 * which asks for the language change on a new client.
 */
package ro.pellenex.pelleNex.Tools;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import ro.pellenex.pelleNex.MyApplication;

public class LogIn {
	private MyApplication myApp;
	private HttpReq httpreq;
	private HttpClient httpclient;
	private String[] userinfo;
	private Preferences preferences;
	private String username;
	private String password;
	private Convert convert;
	private Context context;

	public LogIn(Context context) {
		this.context =context;
		myApp = (MyApplication) context.getApplicationContext();
		httpreq = new HttpReq(this.context);
		myApp.httpclient = new DefaultHttpClient();
		httpclient = myApp.getHttpclient();
		convert = new Convert();
		preferences = new Preferences(this.context);
		userinfo = new String[2];
		// Index 0 goes to Login as the username and index 1 as the password.
		userinfo = preferences.getPrivateUserInfo();
	}

	private class login extends AsyncTask<String, Boolean, Integer> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Integer doInBackground(String... arg0) {
			// Stays 1 when Login throws IOException, so the task still returns a value.
			int logmn = 1;
			try {
				logmn = httpreq.Login(httpclient, userinfo[0], userinfo[1], context);

			} catch (IOException e) {
				e.printStackTrace();
			}

			return logmn;
		}

		@Override
		protected void onPostExecute(Integer integer) {
		}
	}

	private class logOff extends
			AsyncTask<List<NameValuePair>, Boolean, String> {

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
			new saveLang()
					.execute(convert.getLang(preferences.getLanguage()));
		}
	}

	private class saveLang extends AsyncTask<String, Boolean, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Puts a new client on the application object, so this request does not use the client
			// held in the httpclient field.
			myApp.httpclient = new DefaultHttpClient();
			HttpClient httpclient = myApp.getHttpclient();
			// The returnUrl is percent-encoded: %2F is '/', %3F is '?' and %3D is '=', so it
			// decodes to /Home/ChangeLanguage?culture= followed by the language code.
			String link = myApp.link + "/Account/Login?returnUrl="
					+ "%2FHome%2FChangeLanguage%3Fculture%3D" + arg0[0];
			String res = httpreq.getData(httpclient, link, params);
			return res;
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}

	private class initLang extends AsyncTask<String, Boolean, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... arg0) {
			String res = "";

			// Logging out comes before the culture request so that the following login starts a
			// new session in the chosen language.
			httpreq.logOut(httpclient, context);
			
			String link = myApp.link + "/Account/login?";

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("clientCulture", arg0[0]));
			httpreq.getData(httpclient, link, params);
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs only after doInBackground returns, so login starts once the
			// culture request has finished.
			new login().execute();
		}
	}

	/**
	 * Sends the same clientCulture request as the initLang task, but on the calling thread and
	 * without logging out or back in.
	 */
	public void initLang() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("clientCulture", convert
				.getLang(preferences.getLanguage())));
		httpreq.getData(httpclient, myApp.link + "/Account/login?",params);
	}
	
	public void languageChange() {
		new initLang().execute(convert
				.getLang(preferences.getLanguage()));
	}
}
