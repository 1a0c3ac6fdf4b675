/*
 * A fragment that lets the user pick a report type and a date range for the selected vehicle, then
 * downloads that report as a PDF and opens it in a viewer app. onCreateView loads the parallel
 * label/value arrays from resources and calls dateCalc for the default period. dateCalc, and the
 * date picker in selectDate, keep the shared dates strings and the times calendars in step with
 * the on-screen labels. downloadReport reads those fields and the chosen report type to build the
 * request and file name, then runs getlist in the background, which passes the saved file to
 * showPdfFile. initView switches between the empty and content layouts depending on whether a
 * vehicle is selected; it runs from onViewCreated and again whenever the fragment becomes visible.
 */
package ro.pellenex.pelleNex.Tabs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

import ro.pellenex.pelleNex.Dialog.Confirm;
import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.Listadapters.DialogListAdapter;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Settings.Settings;
import ro.pellenex.pelleNex.Tools.ConnectionDetector;
import ro.pellenex.pelleNex.Tools.Constants;
import ro.pellenex.pelleNex.Tools.CustomDialogs;
import ro.pellenex.pelleNex.Tools.EcoLog;
import ro.pellenex.pelleNex.Tools.HttpReq;
import ro.pellenex.pelleNex.Tools.Interfaces.VehicleSearchListener;
import ro.pellenex.pelleNex.Tools.LogOff;

public class Reports extends Fragment implements
		View.OnClickListener {

	private static final String TAG = "Reports";

	private TextView fromDate;
	private TextView toDate;
	private TextView periodText;
	private TextView reportTypeText;
	private LinearLayout downloadButton;

	private DatePickerDialog datePickerDialog;
	private MyApplication myapp;

	private LinearLayout periodLayout, reportsTypeLayout, fromDateLayout,
			toDateLayout;
	private RelativeLayout content, emptyContent;

	private String[] periods;
	private String[] report_types;
	private String[] period_values;
	private String[] report_type_values;
	private HttpReq httpreq;

	/**
	 * Set from outside through setVehicleSearchListener. While it is null, tapping the no-vehicle
	 * view does nothing.
	 */
	private VehicleSearchListener vehicleSearchListener;

	// [0], [1]: request range; [2], [3]: range used in the file name
	private String[] dates = new String[4];

	/**
	 * Backing calendars for the from and to pickers. dateCalc replaces them and selectDate changes
	 * them in place. They stay null until dateCalc runs; onCreateView calls it before any click
	 * can reach selectDate.
	 */
	private Calendar times[] = new Calendar[2];

	private Context activity;

	private HttpClient httpclient;

	/**
	 * Indices into report_types/report_type_values and periods/period_values. Period index 0 is
	 * the custom entry, which selectDate selects after a manual date change.
	 */
	private int selectedReportTypeNumber = 0;
	private int selectedPeriodNumber = 1;

	private final int HELP = 6;

	@Override
	public void onAttach(Context activity) {
		// Kept for dialogs, resources, intents and the application object, all of which are used
		// after attach.
		this.activity = activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu would not be called for this fragment.
		setHasOptionsMenu(true);
		View fragment = inflater.inflate(R.layout.reportstab, container, false);

		periodText = (TextView) fragment.findViewById(R.id.period);
		reportTypeText = (TextView) fragment.findViewById(R.id.report_type);
		fromDate = (TextView) fragment.findViewById(R.id.fromdate);
		toDate = (TextView) fragment.findViewById(R.id.todate);
		downloadButton = (LinearLayout) fragment
				.findViewById(R.id.downloadbutton);
		downloadButton.setOnClickListener(this);

		// The HttpReq and the HttpClient taken from the application object are shared by every
		// download started from this fragment.
		httpreq = new HttpReq(activity);
		myapp = (MyApplication) activity.getApplicationContext();
		httpclient = myapp.getHttpclient();
		// Each label array is parallel to its value array: the same index gives the text shown and
		// the value that is parsed or sent. period_values entries are parsed to int and matched
		// against the Constants cases in dateCalc.
		periods = getResources().getStringArray(R.array.period);
		period_values = getResources().getStringArray(R.array.periodValues);
		report_types = getResources().getStringArray(R.array.reportType);
		report_type_values = getResources().getStringArray(
				R.array.reportTypeValues);

		periodLayout = (LinearLayout) fragment
				.findViewById(R.id.period_container);
		periodLayout.setOnClickListener(this);

		reportsTypeLayout = (LinearLayout) fragment
				.findViewById(R.id.report_type_container);
		reportsTypeLayout.setOnClickListener(this);

		fromDateLayout = (LinearLayout) fragment
				.findViewById(R.id.from_date_container);
		fromDateLayout.setOnClickListener(this);
		toDateLayout = (LinearLayout) fragment
				.findViewById(R.id.to_date_container);
		toDateLayout.setOnClickListener(this);

		// The default period is index 1. Calling dateCalc here fills dates, times and both date
		// labels before the user can press download or open a picker.
		periodText.setText(periods[1]);
		dateCalc(Integer.parseInt(period_values[1]));
		selectedPeriodNumber = 1;
		
		reportTypeText.setText(report_types[0]);
		selectedReportTypeNumber = 0;

		content = (RelativeLayout) fragment.findViewById(R.id.content);
		emptyContent = (RelativeLayout) fragment
				.findViewById(R.id.empty_content);


		return fragment;
	}
	
	public void initView() {
		myapp = (MyApplication) activity.getApplicationContext();
		// A selected car id of -1 means no vehicle is chosen. In that case only the empty layout
		// is shown, which hides the download button inside the content layout.
		if (myapp.getSelectedCarId() != -1) {
			emptyContent.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
		} else {
			emptyContent.setVisibility(View.VISIBLE);
			content.setVisibility(View.GONE);
		}

		// getView() returns the view only after onCreateView has returned, so this lookup relies
		// on the view already existing.
		View noSelectedVehicleView = getView().findViewById(R.id.no_vehicle_selected_view);
		noSelectedVehicleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(vehicleSearchListener != null) {
					vehicleSearchListener.searchVehicle();
				}
			}
		});
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		EcoLog.d(TAG, resultCode + "");
		// Request code 1 is the one used when starting the Confirm activity from the exit menu
		// item. RESULT_OK means the user confirmed, and only then is LogOff constructed.
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK)
				new LogOff(activity);
			break;

		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Item ids 2 and 5 are the ones onOptionsItemSelected maps to the settings screen and the
		// exit confirmation.
		menu.add(
				Menu.NONE,
				2,
				Menu.NONE,
				activity.getResources()
						.getString(R.string.preferences))
				.setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, 5, 0, activity.getResources().getString(R.string.exit))
				.setIcon(android.R.drawable.ic_lock_power_off);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case 1:
			return true;

		case 2:
			intent = new Intent(activity, Settings.class);
			startActivity(intent);
			return true;

		case 5:
			intent = new Intent(activity, Confirm.class);
			intent.putExtra("text", activity.getString(R.string.exitconfirm));
			// The answer comes back in onActivityResult with request code 1.
			startActivityForResult(intent, 1);
			return true;
		case 6:
			CustomDialogs.helpDialog(activity);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		String[][] list_values;
		switch (v.getId()) {
		case R.id.downloadbutton:
			downloadReport();
			break;
		case R.id.period_container:
			list_values = new String[periods.length][2];
			for (int i = 0; i < period_values.length; i++) {
				list_values[i][0] = period_values[i];
				list_values[i][1] = periods[i];
			}

			periodListDialog(getString(R.string.period),
					periodText, selectedPeriodNumber
			);

			break;
		case R.id.report_type_container:
			list_values = new String[report_types.length][2];
			for (int i = 0; i < report_type_values.length; i++) {
				list_values[i][0] = report_type_values[i];
				list_values[i][1] = report_types[i];
			}
			reportTypedialog(getString(R.string.reporttype),
					reportTypeText, selectedReportTypeNumber);

			break;

		case R.id.from_date_container:
			// Both date rows hand over the stored calendar itself, so a picked date stays in times
			// and the next opening of the picker starts from it.
			selectDate(0, times[0], fromDate);
			break;
		case R.id.to_date_container:
			selectDate(1, times[1], toDate);
			break;

		}

	}

	/**
	 * Opens a date picker seeded from c. When a date is set, the chosen day is written into c,
	 * shown in dateText, stored in request form in dates[index] and in file-name form in
	 * dates[index + 2]. The period then switches to the custom entry. index must be 0 or 1.
	 * c.set(year, month, day) keeps the time of day already in c, so a from date made by dateCalc
	 * stays at 00:00:00 and a to date stays at 23:59:59.
	 */
	private void selectDate(int index, Calendar c, TextView dateText) {
		Calendar current;
		int mYear, mMonth, mDay;
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		datePickerDialog = new DatePickerDialog(activity,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
										  int monthOfYear, int dayOfMonth) {
						c.set(year, monthOfYear, dayOfMonth);
						SimpleDateFormat sdf = new SimpleDateFormat(
								getString(R.string.DateFormat));
						dateText.setText(sdf.format(c.getTime()));
						sdf = new SimpleDateFormat(
								getString(R.string.requestDateFormat));
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						// The request date and the matching file-name date in dates[2] or
						// dates[3] are both updated.
						dates[index] = sdf.format(c.getTime());
						dates[index + 2] = new SimpleDateFormat(
								getString(R.string.report_date_format)).format(c.getTime());
						periodText.setText(periods[0]);
						selectedPeriodNumber = 0;
					}
				}, mYear, mMonth, mDay);
		// Days after today cannot be picked.
		datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
		// earliest selectable day: first day of the previous month
		current = Calendar.getInstance();
		current.set(Calendar.HOUR_OF_DAY, 0);
		current.set(Calendar.MINUTE, 0);
		current.set(Calendar.SECOND, 0);
		current.set(Calendar.MILLISECOND, 0);
		current.add(Calendar.MONTH, -1);
		current.set(Calendar.DAY_OF_MONTH, 1);
		datePickerDialog.getDatePicker().setMinDate(current.getTimeInMillis());
		datePickerDialog.show();
	}

	private void downloadReport() {

		int carId = myapp.getSelectedCarId();
		// The capacity is only an initial size; five pairs are added below.
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);

		// The from and to values are the UTC request strings from dates[0] and dates[1].
		// showPrivate is always sent as "false".
		params.add(new BasicNameValuePair("Type", ""
				+ report_type_values[selectedReportTypeNumber]));
		params.add(new BasicNameValuePair("vehicleId", "" + carId));
		params.add(new BasicNameValuePair("from", dates[0]));
		params.add(new BasicNameValuePair("to", dates[1]));
		params.add(new BasicNameValuePair("showPrivate", "false"));
		// The name joins the report type label, the car number and the two file-name dates, then
		// spaces become underscores. For example, "Trip report", "B 12 ABC", "x" and "y" give
		// "Trip_report_B_12_ABC_x_y.pdf". It is kept in a field because the background task reads
		// it, so it must be set before execute.
		defaultFilename = report_types[selectedReportTypeNumber] + "_"
				+ myapp.getSelectedCar().getNumber()
				+ "_" + dates[2] + "_" + dates[3] + ".pdf";

		defaultFilename = defaultFilename.replace(" ", "_");

		// The request starts only if a connection is detected; otherwise a toast is the only
		// result.
		if (ConnectionDetector.isConnectingToInternet(activity))
			new getlist().execute(params);
		else

			Toast.makeText(activity,
					getResources().getString(R.string.interneterror),
					Toast.LENGTH_LONG).show();
	}

	/**
	 * onPreExecute shows a progress dialog on the UI thread. doInBackground downloads the PDF
	 * through httpreq.downloadFile from link + "/Report/GetReportPDF/?" with the given parameters
	 * and the file name from defaultFilename. onPostExecute closes the dialog and opens the file.
	 * A null file only closes the dialog.
	 */
	private class getlist extends AsyncTask<List<NameValuePair>, Boolean, File> {

		private MyDialog progress;

		@Override
		protected File doInBackground(List<NameValuePair>... params) {
			File result = httpreq.downloadFile(httpclient, myapp.link
					+ "/Report/GetReportPDF/?", params[0], defaultFilename);
			return result;
		}

		@Override
		protected void onPostExecute(File data) {
			// progress is created in onPreExecute, which always runs before onPostExecute, so it
			// is set here.
			if (progress.isShowing())
				progress.dismiss();
			if (data != null) {
				showPdfFile(data);
			}
		}

		@Override
		protected void onPreExecute() {
			progress = new MyDialog(getContext());
			progress.show();
		}
	}

	/**
	 * Follows the same flow as getlist, except that httpreq.download returns a file name instead
	 * of a File. A non-empty name is opened through showPdf, which finds the file again on disk.
	 */
	private class getlist_prev extends
			AsyncTask<List<NameValuePair>, Boolean, String> {

		private MyDialog progress;

		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			String result = httpreq.download(httpclient, myapp.link + "/Report/GetReportPDF/?",
					params[0], defaultFilename);
			return result;
		}

		@Override
		protected void onPostExecute(String data) {
			if (progress.isShowing())
				progress.dismiss();
			if (!data.equals("")) {
				showPdf(data);
			}
		}

		@Override
		protected void onPreExecute() {
			progress = new MyDialog(getContext());
			progress.show();

		}
	}

	/**
	 * Written by downloadReport on the UI thread and read by the tasks in doInBackground on a
	 * worker thread.
	 */
	private String defaultFilename = "";

	/**
	 * On Android R and later the file is looked for in the app's internal files directory. On
	 * older versions it is looked for in Download on external storage. The file is wrapped in a
	 * FileProvider content URI and a read grant is added so the viewer app can open it. Any
	 * exception is printed and swallowed. Examples are a path the provider does not cover, or no
	 * app that can show a PDF.
	 */
	public void showPdf(String filename) {
		try {
			File file = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				File path = activity.getFilesDir();
				file = new File(path + "/" + filename);
			} else {
				File path = Environment.getExternalStorageDirectory();
				file = new File(path + "/Download/" + filename);
			}


			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri photoURI = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".my.package.name.provider", file);
			intent.setDataAndType(photoURI, "application/pdf");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setVehicleSearchListener(VehicleSearchListener vehicleSearchListener) {
		this.vehicleSearchListener = vehicleSearchListener;
	}

	/**
	 * p is a period value matched against Constants. A value that matches no case leaves dates,
	 * times and the labels unchanged. Every case starts c1 at 00:00:00.000 local time. Every case
	 * sets c2 to hour 0, minute 0, second -1, which a lenient calendar turns into the previous day
	 * at 23:59:59. Each case then writes the request strings in UTC, the file-name strings and the
	 * visible labels from the same two calendars.
	 */
	private void dateCalc(int p) {
		Calendar c1, c2;
		String fromText;
		String toText;
		DateFormat dateFormate = new SimpleDateFormat(
				getString(R.string.requestDateFormat));
		dateFormate.setTimeZone(TimeZone.getTimeZone("UTC"));

		c1 = Calendar.getInstance();
		c2 = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(
				getString(R.string.DateFormat));
		SimpleDateFormat sdf1 = new SimpleDateFormat(
				getString(R.string.report_date_format));

		switch (p) {
			case Constants.TODAY: // today
				c1.set(Calendar.HOUR_OF_DAY, 0);
				c1.set(Calendar.MINUTE, 0);
				c1.set(Calendar.SECOND, 0);
				c1.set(Calendar.MILLISECOND, 0);
				c1.add(Calendar.DAY_OF_MONTH, 0);

				// For today, the range runs from today 00:00:00 to today 23:59:59. The second -1
				// first gives yesterday 23:59:59, and adding one day brings it back to today.
				dates[0] = dateFormate.format(c1.getTime());
				times[0] = c1;
				fromText = sdf1.format(c1.getTime());
				dates[2] = fromText;
				c2.set(Calendar.HOUR_OF_DAY, 0);
				c2.set(Calendar.MINUTE, 0);
				c2.set(Calendar.SECOND, -1);
				c2.set(Calendar.MILLISECOND, 0);
				c2.add(Calendar.DAY_OF_MONTH, 1);
				dates[1] = dateFormate.format(c2.getTime());
				times[1] = c2;
				toText = sdf1.format(c2.getTime());
				dates[3] = toText;
				fromDate.setText(sdf.format(c1.getTime()));
				toDate.setText(sdf.format(c2.getTime()));
				break;
			case Constants.YESTERDAY: // yesterday
				c1.set(Calendar.HOUR_OF_DAY, 0);
				c1.set(Calendar.MINUTE, 0);
				c1.set(Calendar.SECOND, 0);
				c1.set(Calendar.MILLISECOND, 0);
				// For yesterday, the range runs from yesterday 00:00:00 to yesterday 23:59:59;
				// adding 0 days leaves c2 on yesterday.
				c1.add(Calendar.DAY_OF_MONTH, -1);
				dates[0] = dateFormate.format(c1.getTime());
				times[0] = c1;
				fromText = sdf1.format(c1.getTime());
				dates[2] = fromText;
				c2.set(Calendar.HOUR_OF_DAY, 0);
				c2.set(Calendar.MINUTE, 0);
				c2.set(Calendar.SECOND, -1);
				c2.set(Calendar.MILLISECOND, 0);
				c2.add(Calendar.DAY_OF_MONTH, 0);

				dates[1] = dateFormate.format(c2.getTime());
				times[1] = c2;
				toText = sdf1.format(c2.getTime());
				dates[3] = toText;
				fromDate.setText(sdf.format(c1.getTime()));
				toDate.setText(sdf.format(c2.getTime()));
				break;
			case Constants.LAST_TWO_DAYS: // last 48 hours
				c1.set(Calendar.HOUR_OF_DAY, 0);
				c1.set(Calendar.MINUTE, 0);
				c1.set(Calendar.SECOND, 0);
				c1.set(Calendar.MILLISECOND, 0);
				// For the last two days, the range runs from yesterday 00:00:00 to today 23:59:59.
				c1.add(Calendar.DAY_OF_MONTH, -1);

				dates[0] = dateFormate.format(c1.getTime());
				times[0] = c1;
				fromText = sdf1.format(c1.getTime());
				dates[2] = fromText;
				c2.set(Calendar.HOUR_OF_DAY, 0);
				c2.set(Calendar.MINUTE, 0);
				c2.set(Calendar.SECOND, -1);
				c2.set(Calendar.MILLISECOND, 0);
				c2.add(Calendar.DAY_OF_MONTH, 1);
				dates[1] = dateFormate.format(c2.getTime());
				times[1] = c2;
				toText = sdf1.format(c2.getTime());
				dates[3] = toText;
				fromDate.setText(sdf.format(c1.getTime()));
				toDate.setText(sdf.format(c2.getTime()));
				break;
			case Constants.THIS_WEEK: // current week
				// from past monday
				c1.set(Calendar.HOUR_OF_DAY, 0);
				c1.set(Calendar.MINUTE, 0);
				c1.set(Calendar.SECOND, 0);
				c1.set(Calendar.MILLISECOND, 0);
				// The offset uses today's weekday from the still untouched c2, counted from Monday
				// (Sunday = 1 is the week's last day). On a Wednesday (4) it is -2, on a Sunday -6,
				// which lands on Monday 00:00.
				c1.add(Calendar.DAY_OF_WEEK,
						-((c2.get(Calendar.DAY_OF_WEEK) + 5) % 7));
				dates[0] = dateFormate.format(c1.getTime());
				times[0] = c1;
				fromText = sdf1.format(c1.getTime());
				dates[2] = fromText;
				// until next sunday
				c2.set(Calendar.HOUR_OF_DAY, 0);
				c2.set(Calendar.MINUTE, 0);
				c2.set(Calendar.SECOND, -1);
				c2.set(Calendar.MILLISECOND, 0);
				// Once second -1 is set, c2.get returns yesterday's weekday. On a Wednesday,
				// yesterday is Tuesday (3), so adding 8 - 3 = 5 days gives Sunday 23:59:59. On a
				// Sunday, yesterday is Saturday (7), and adding 1 day gives today 23:59:59.
				c2.add(Calendar.DAY_OF_WEEK,
						8 - c2.get(Calendar.DAY_OF_WEEK));
				dates[1] = dateFormate.format(c2.getTime());
				times[1] = c2;
				toText = sdf1.format(c2.getTime());
				dates[3] = toText;
				fromDate.setText(sdf.format(c1.getTime()));
				toDate.setText(sdf.format(c2.getTime()));
				break;
			case Constants.LAST_7_DAYS: // last 7 days
				c1.set(Calendar.HOUR_OF_DAY, 0);
				c1.set(Calendar.MINUTE, 0);
				c1.set(Calendar.SECOND, 0);
				c1.set(Calendar.MILLISECOND, 0);
				// Going back 6 days and ending today 23:59:59 covers seven calendar days, today
				// included.
				c1.add(Calendar.DAY_OF_MONTH, -6);
				dates[0] = dateFormate.format(c1.getTime());
				times[0] = c1;
				fromText = sdf1.format(c1.getTime());
				dates[2] = fromText;
				c2.set(Calendar.HOUR_OF_DAY, 0);
				c2.set(Calendar.MINUTE, 0);
				c2.set(Calendar.SECOND, -1);
				c2.set(Calendar.MILLISECOND, 0);
				c2.add(Calendar.DAY_OF_MONTH, 1);

				dates[1] = dateFormate.format(c2.getTime());
				times[1] = c2;
				toText = sdf1.format(c2.getTime());
				dates[3] = toText;
				fromDate.setText(sdf.format(c1.getTime()));
				toDate.setText(sdf.format(c2.getTime()));
				break;
			case Constants.LAST_WEEK: // last week
				c1.set(Calendar.HOUR_OF_DAY, 0);
				c1.set(Calendar.MINUTE, 0);
				c1.set(Calendar.SECOND, 0);
				c1.set(Calendar.MILLISECOND, 0);
				// On a Wednesday (4) the offset is -7 - 2 = -9, on a Sunday -7 - 6 = -13, which lands
				// on the previous week's Monday at 00:00.
				c1.add(Calendar.DAY_OF_WEEK,
						-7 - (c2.get(Calendar.DAY_OF_WEEK) + 5) % 7);
				dates[0] = dateFormate.format(c1.getTime());
				times[0] = c1;
				fromText = sdf1.format(c1.getTime());
				dates[2] = fromText;
				c2.set(Calendar.HOUR_OF_DAY, 0);
				c2.set(Calendar.MINUTE, 0);
				c2.set(Calendar.SECOND, -1);
				c2.set(Calendar.MILLISECOND, 0);
				// Here too c2.get sees yesterday's weekday. On a Wednesday, yesterday is Tuesday
				// (3), so adding 1 - 3 = -2 days gives the previous Sunday 23:59:59. On a Monday,
				// yesterday is already Sunday and no days are added.
				c2.add(Calendar.DAY_OF_WEEK,
						1 - c2.get(Calendar.DAY_OF_WEEK));
				dates[1] = dateFormate.format(c2.getTime());
				times[1] = c2;
				toText = sdf1.format(c2.getTime());
				dates[3] = toText;
				fromDate.setText(sdf.format(c1.getTime()));
				toDate.setText(sdf.format(c2.getTime()));
				break;
			case Constants.THIS_MOTH: // current month
				c1.set(Calendar.HOUR_OF_DAY, 0);
				c1.set(Calendar.MINUTE, 0);
				c1.set(Calendar.SECOND, 0);
				c1.set(Calendar.MILLISECOND, 0);
				c1.add(Calendar.MONTH, 0);
				c1.set(Calendar.DAY_OF_MONTH, 1);

				dates[0] = dateFormate.format(c1.getTime());
				times[0] = c1;
				fromText = sdf1.format(c1.getTime());
				dates[2] = fromText;
				c2.set(Calendar.HOUR_OF_DAY, 0);
				c2.set(Calendar.MINUTE, 0);
				c2.set(Calendar.SECOND, -1);
				c2.set(Calendar.MILLISECOND, 0);
				// Back from yesterday 23:59:59 to today's, so that the 1st stays in its month.
				c2.add(Calendar.DAY_OF_MONTH, 1);
				c2.add(Calendar.MONTH, 1);
				// Day 0 rolls back to the last day of the month before. For example, 10 Mar
				// 23:59:59 plus one month is 10 Apr, and day 0 turns it into 31 Mar 23:59:59.
				c2.set(Calendar.DAY_OF_MONTH, 0);
				dates[1] = dateFormate.format(c2.getTime());
				times[1] = c2;
				toText = sdf1.format(c2.getTime());
				dates[3] = toText;
				fromDate.setText(sdf.format(c1.getTime()));
				toDate.setText(sdf.format(c2.getTime()));
				break;

			case Constants.LAST_MONTH: // last month
				c1.set(Calendar.HOUR_OF_DAY, 0);
				c1.set(Calendar.MINUTE, 0);
				c1.set(Calendar.SECOND, 0);
				c1.set(Calendar.MILLISECOND, 0);
				// Example: on 10 March this gives 1 February 00:00:00.000.
				c1.add(Calendar.MONTH, -1);
				c1.set(Calendar.DAY_OF_MONTH, 1);

				dates[0] = dateFormate.format(c1.getTime());
				times[0] = c1;
				fromText = sdf1.format(c1.getTime());
				dates[2] = fromText;
				c2.set(Calendar.HOUR_OF_DAY, 0);
				c2.set(Calendar.MINUTE, 0);
				c2.set(Calendar.SECOND, -1);
				c2.set(Calendar.MILLISECOND, 0);
				c2.add(Calendar.MONTH, 0);
				c2.set(Calendar.DAY_OF_MONTH, 1);
				dates[1] = dateFormate.format(c2.getTime());
				times[1] = c2;
				toText = sdf1.format(c2.getTime());
				dates[3] = toText;
				fromDate.setText(sdf.format(c1.getTime()));
				toDate.setText(sdf.format(c2.getTime()));
				break;
		}
	}

	/**
	 * Computes a one-day window shifted back toi days and writes both labels in the fixed format
	 * "yy/MM/d HH:mm", in UTC. The end uses minute -1, so it lands at 23:59:00 rather than
	 * 23:59:59. Example: toi = 0 gives today 00:00:00 to today 23:59:00, and toi = 1 gives the
	 * same times for yesterday. The returned pair uses the fixed format "MM/dd/yyyy HH:mm:ss" in
	 * UTC and does not touch the dates field.
	 */
	private String[] getDates(int toi) {
		String dates[] = new String[2];
		DateFormat dateFormate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		dateFormate.setTimeZone(TimeZone.getTimeZone("UTC"));

		Calendar c1 = Calendar.getInstance();
		c1.set(Calendar.HOUR_OF_DAY, 0);
		c1.set(Calendar.MINUTE, 0);
		c1.set(Calendar.SECOND, 0);
		c1.set(Calendar.MILLISECOND, 0);
		c1.add(Calendar.DAY_OF_MONTH, 0 - toi);
		String from = dateFormate.format(c1.getTime());
		Calendar c2 = Calendar.getInstance();
		c2.set(Calendar.HOUR_OF_DAY, 0);
		c2.set(Calendar.MINUTE, -1);
		c2.set(Calendar.SECOND, 0);
		c2.set(Calendar.MILLISECOND, 0);
		c2.add(Calendar.DAY_OF_MONTH, 1 - toi);
		String to = dateFormate.format(c2.getTime());

		dates[0] = from;
		dates[1] = to;

		DateFormat df = new SimpleDateFormat("yy/MM/d HH:mm");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		String f = df.format(c1.getTime());
		fromDate.setText(f);
		String f1 = df.format(c2.getTime());
		toDate.setText(f1);

		return dates;
	}

	/**
	 * Shows a list dialog backed by DialogListAdapter over the given rows. Tapping a row only
	 * moves the adapter's selection. OK copies the selected value into textView and passes the
	 * selected key to dateCalc, so the keys must be period values. Cancel changes nothing.
	 */
	public void periodListDialog1(Context c, String title,
								  final TextView textView, final String[][] item, int selected) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(c);
		LayoutInflater inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		builder.setTitle(title);
		View amountview = inflater.inflate(R.layout.dialog_list, null);
		builder.setView(amountview);
		ListView view = (ListView) amountview.findViewById(R.id.list);

		final DialogListAdapter adapter = new DialogListAdapter(item, c);

		view.setAdapter(adapter);
		adapter.setSelected(selected);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				adapter.setSelected(position);
			}
		});
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						textView.setText(adapter.getSelectedValue());
						dateCalc(adapter.getSelectedKey());
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		android.app.AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Works the same way as periodListDialog1, but OK only updates textView and no date range is
	 * recalculated.
	 */
	public void reportTypedialog1(Context c, String title,
								  final TextView textView, String[][] item, int selected) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(c);
		LayoutInflater inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		builder.setTitle(title);
		View amountview = inflater.inflate(R.layout.dialog_list, null);
		builder.setView(amountview);
		ListView view = (ListView) amountview.findViewById(R.id.list);

		final DialogListAdapter adapter = new DialogListAdapter(item, c);

		view.setAdapter(adapter);
		adapter.setSelected(selected);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				adapter.setSelected(position);
			}
		});
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						textView.setText(adapter.getSelectedValue());
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		android.app.AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Refreshes the empty/content switch each time the fragment is shown, because the selected
		// vehicle may have changed elsewhere.
		if (isVisibleToUser) {
			initView();
		}
	}

	private void periodListDialog(String title,
								 final TextView textView,  final int selected) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		// Picking an entry applies it at once and closes the dialog, with no OK step. Only index
		// 0, the custom period, shows the two date rows. Every choice, index 0 included, goes
		// through dateCalc with its parsed period value.
		builder.setSingleChoiceItems(periods, selected,  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				textView.setText(periods[which]);
				selectedPeriodNumber = which;
				// the first entry is the custom period with editable dates
				if (which == 0) {
					fromDateLayout.setVisibility(View.VISIBLE);
					toDateLayout.setVisibility(View.VISIBLE);
				} else {
					fromDateLayout.setVisibility(View.GONE);
					toDateLayout.setVisibility(View.GONE);
				}

				dateCalc(Integer.parseInt(period_values[which]));
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Without a diesel meter, only the first report type is listed, and tapping it does not change
	 * selectedReportTypeNumber. With one, the list is report_types itself, so the tapped index can
	 * be used directly as the selection.
	 */
	private void reportTypedialog(String title,
								 final TextView textView, final int selected) {
		String[] items;
		if(!myapp.hasDieselmeter) {
			items = new String[]{report_types[0]};
		} else {
			items = report_types;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setSingleChoiceItems(items, selected,  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(myapp.hasDieselmeter) {
					textView.setText(report_types[which]);
					selectedReportTypeNumber = which;
				}
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Opens a downloaded PDF through a content URI with a fixed FileProvider authority.
	 * getUriForFile throws if no provider with that authority covers the file's path. That
	 * exception, and a missing PDF viewer, are printed and swallowed, so the user then sees
	 * nothing.
	 */
	public void showPdfFile(File file) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri photoURI = FileProvider.getUriForFile(activity, "ro.pellenex.pelleNex.fileprovider", file);
			intent.setDataAndType(photoURI, "application/pdf");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
