/*
 * Turns a list of Car objects into list rows and starts per-car actions from each row. getView
 * fills in a row's number, name, status icon, striped or selected background and balance badge.
 * Outside mode 15 it also shows a checkbox plus location, time and last-data lines, whose
 * visibility comes from Preferences. The share, navigate and map buttons run getLiveData, which
 * fetches the car's current position off the main thread and hands it to a share chooser,
 * turn-by-turn navigation or a map pin. The info button shows carDialog(Car) at once in mode 15;
 * otherwise it runs geLiveInfo, which chains three server requests into a MeasurementInfo that
 * carDialog(MeasurementInfo) lays out as a table.
 */
package ro.pellenex.pelleNex.Listadapters;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.AnalyticsHelper;
import ro.pellenex.pelleNex.Tools.ConnectionDetector;
import ro.pellenex.pelleNex.Tools.Constants;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.Tools.Interfaces.ListItemCheckedChangeListener;
import com.google.android.gms.maps.model.LatLng;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.Tools.UnitTools;
import ro.pellenex.pelleNex.types.Car;
import ro.pellenex.pelleNex.types.MeasurementInfo;
import ro.pellenex.pelleNex.types.MeasurementType;

/**
 * Every getView call looks up the row views into the fields below, so after a bind they point at
 * the most recently bound row. For that reason the click listeners capture the row's car and
 * position as final locals instead of reading these fields.
 */
public class carListAdapter extends BaseAdapter {

	private Context con;
	private ArrayList<Car> list;
	private LinearLayout checkBoxLayout;
	private RelativeLayout shareLayout,navigationLayout,mapLayout,infoLayout;

	private CheckBox checkBox;
	/**
	 * Set by the caller. The code tests only for 15 and 17: 15 hides the checkbox and extra lines
	 * and makes info work offline, 17 pre-checks every box, and any other value shows the checkbox
	 * unchecked.
	 */
	private int mode;
	/**
	 * Action codes passed as the second execute argument of getLiveData and echoed back in
	 * result[2] to pick which intent to start.
	 */
	private static final int SHARE = 0;
	private static final int NAVIGATE = 1;
	private static final int MAP = 2;
	private ListItemCheckedChangeListener listItemCheckedChangeListener;
	private RelativeLayout rl;
	/**
	 * Position highlighted in getView; -1 matches no row, so nothing is highlighted until
	 * setSelecteditem is called.
	 */
	private int selecteditem=-1,prevselecteditem=-1;
    private LinearLayout locationTimeContainer;
    private LinearLayout lastDataContainer;
    private MyTextView locationText;
    private MyTextView timeText;
    private MyTextView lastDataText;
    private TextView number,name;
    private ImageView status;

    /**
     * Created again in every getView call and read to decide the row's optional parts.
     */
    private Preferences preferences;
	/**
	 * Four-argument form for the checkbox modes; the listener receives every checkbox click with
	 * the row position and new checked state.
	 */
	public carListAdapter(ArrayList<Car> list,Context con,int mode,ListItemCheckedChangeListener listItemCheckedChangeListener) {
		super();
		this.con=con;
		this.list=list;
		this.mode=mode;
		this.listItemCheckedChangeListener=listItemCheckedChangeListener;
	}
	/**
	 * Maps the status without its sign to a label: for example -2 and 2 both give the moving text,
	 * and 0 or anything above 4 keeps the battery-off text set first.
	 */
	private String getStringStatus(Car carin) {
		String statuses=con.getString(R.string.batteryoff);
		switch (Math.abs(carin.getStatus())){
			case 1:statuses=con.getString(R.string.stationary);break;
			case 2:statuses=con.getString(R.string.moving);break;
			case 3:statuses=con.getString(R.string.notconnected);break;
			case 4:statuses=con.getString(R.string.parking);break;

		}
		return statuses;
	}
	/**
	 * Takes two integers, the car's server id and an action code, and returns four strings:
	 * latitude, longitude, the action code and the Lp value from the live record's V_ object.
	 */
	private class getLiveData extends AsyncTask<Integer, Boolean, String[]> {
		MyDialog loadingDialog;


		@Override
		protected String[] doInBackground(Integer... params) {
			// Asks for the latest live sample only: zero minutes of history and no future
			// measurements.
			List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("vehicleId", ""+params[0]));
			nameValuePairs.add(new BasicNameValuePair("forThisManyMinutes", "0"));
			nameValuePairs.add(new BasicNameValuePair("noFutureMeasurements", "true"));
			String result=HttpRequests.getData(con,((MyApplication) con.getApplicationContext()).link + "/Live/GetLiveData?", nameValuePairs);
			JSONArray jredults;
			// Defaults that survive a parse failure. A latitude still at "0.0" makes onPostExecute
			// do nothing, which also keeps it from parsing the default action code "0.0" as an
			// integer.
			String locationIds[]={"0.0","0.0","0.0",""};
			try {
				jredults = new JSONArray(result);
				JSONObject ride=(JSONObject) jredults.get(0);

				// Stays at 0.0, 0.0 when the live record lacks cLat or cLon, so a car without a
				// position starts no action.
				LatLng currentPos= new LatLng(0.0,0.0);

				if(ride.has("cLat")&&ride.has("cLon")){

					currentPos=new LatLng(ride.getDouble("cLat"),ride.getDouble("cLon"));
				}
				locationIds[0]=currentPos.latitude+"";
				locationIds[1]=currentPos.longitude+"";
				locationIds[2]=params[1]+"";
				// Read last. If V_ or Lp is missing, the exception leaves the label empty while
				// the position and action code are already filled in, so the action still runs.
				locationIds[3] = ride.getJSONObject("V_").getString("Lp");

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return locationIds;

		}
		
		@Override
		protected void onPostExecute(String[] result) {
			// Dismissed before any intent starts, and also when no position came back.
			if(loadingDialog.isShowing()){
		        loadingDialog.dismiss();
		     }
			// Only a real latitude goes on. By then result[2] was written from params[1], so it is
			// a plain integer string that parseInt accepts.
			if(!result[0].equals("0.0")){
			switch (Integer.parseInt(result[2])) {
			case SHARE:
				Intent share=new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				// Shares the position as plain text in the form "lat, lon", for example "44.43,
				// 26.1".
				share.putExtra(Intent.EXTRA_TEXT, ""+result[0]+", "+result[1]);
		    	con.startActivity(Intent.createChooser(share, con.getString(R.string.share)));
				break;
			case NAVIGATE:
				// Navigation URI with mode d for driving; setPackage limits it to the maps app.
				String uri = "google.navigation:q="+result[0]+","+result[1]+"&mode=d";
				Intent nIntent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(uri));
				nIntent.setPackage("com.google.android.apps.maps");
				con.startActivity(nIntent);
				break;
			case MAP:
				try {
					  // The geo URI centres on the position and drops a pin labelled with
					  // result[3], the Lp value, in parentheses.
					  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:"+result[0]+","+result[1]+"?q="+result[0]+","+result[1]+"("+result[3]+")"));
					  intent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
					  con.startActivity(intent);
					}
					catch(ActivityNotFoundException ex)  {
					  try{
					    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
					     con.startActivity(intent);
					  }catch(ActivityNotFoundException innerEx){
					      /* google play is even not installed! */
					     con.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.apps.maps")));
					  }

					  ex.printStackTrace();
					}
				break;
			default:
				break;
			}
			}
		}
		@Override
		protected void onPreExecute() {
			// Created on the UI thread before doInBackground runs, so onPostExecute can dismiss
			// it.
			loadingDialog = new MyDialog(con);

			loadingDialog.show();
		}
	}
	/**
	 * Fills in the MeasurementInfo it is given, whose car must already be set, with speed,
	 * location, date, coordinates and the available data series. Returns null if any JSON step
	 * fails, and then onPostExecute only dismisses the loading dialog.
	 */
	private class geLiveInfo extends AsyncTask<MeasurementInfo, Boolean, MeasurementInfo> {
		MyDialog loadingDialog;


		@Override
		protected MeasurementInfo doInBackground(MeasurementInfo... params) {
			MeasurementInfo measurementInfo=params[0];
			List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("vehicleId", ""+measurementInfo.car.getServerId()));
			nameValuePairs.add(new BasicNameValuePair("forThisManyMinutes", "0"));
			nameValuePairs.add(new BasicNameValuePair("noFutureMeasurements", "true"));
			String result=HttpRequests.getData(con,((MyApplication) con.getApplicationContext()).link + "/Live/GetLiveData?", nameValuePairs);
			JSONArray jredults;

			try {
				jredults = new JSONArray(result);
				JSONObject ride=(JSONObject) jredults.get(0);
				// The id of the newest measurement, which the third request needs; cs is stored as
				// the speed text.
				String mId=ride.getString("mId");
				measurementInfo.speed=""+ride.getDouble("cs");

				// Second request: which data series this vehicle's map rights allow.
				List<NameValuePair> dataParam=new ArrayList<NameValuePair>(1);
				dataParam.add(new BasicNameValuePair("vehicleId", ""+measurementInfo.car.getServerId()));
				dataParam.add(new BasicNameValuePair("allowedSeriesKey", "MapSeriesRights"));
				String resultDataSeries=HttpRequests.getData(con,((MyApplication) con.getApplicationContext()).link + "/Analysis/GetAvailableDataSeries?", dataParam);
				ArrayList<MeasurementType> series=jsonParserAvailableDataSeries(resultDataSeries);
				// ORs each series value into one bitmask, so series with values 1 and 4 give 5,
				// and the measurement request asks for all of them at once.
				long seriesCode=0;

				for (MeasurementType measurementType : series) {
					seriesCode|=measurementType.value;
				}
				List<NameValuePair> mesparams=new ArrayList<NameValuePair>();
				mesparams.add(new BasicNameValuePair("id", ""+mId));
				mesparams.add(new BasicNameValuePair("requestedMeasurementType", ""+seriesCode));
				mesparams.add(new BasicNameValuePair("resolveLocation", "true"));
				mesparams.add(new BasicNameValuePair("vehicleId", ""+measurementInfo.car.getServerId()));
				// Third request: the single measurement by id, with its location resolved to text.
				result=HttpRequests.getData(con,((MyApplication) con.getApplicationContext()).link + "/Home/GetMeasurement?", mesparams);
				JSONObject measurementObject=new JSONObject(result);
				// Every series gets a value. A key that is missing or null gets -999999.0, which
				// carDialog(MeasurementInfo) treats as no data and skips.
				for (MeasurementType measurementType : series) {
					if(measurementObject.has(measurementType.code)&&!measurementObject.isNull(measurementType.code)){
						measurementType.setNumeric_value(measurementObject .getDouble(measurementType.code));
					}else{
						measurementType.setNumeric_value(-999999.0);
					}
					
				}
				// When the response lacks these keys, location, date and coordinates keep whatever
				// MeasurementInfo already held.
				if(measurementObject.has("l")){
					
					measurementInfo.location=measurementObject.getString("l");
				}
				if (measurementObject.has("d")) {
		        	
					measurementInfo.date=measurementObject.getString("d");
		        }
				if (measurementObject.has("lat")&&measurementObject.has("lon")) {
		        	
					measurementInfo.latitude=measurementObject.getDouble("lat");
					measurementInfo.longitude=measurementObject.getDouble("lon");
		        }
				measurementInfo.data=series;
				
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			return measurementInfo;

		}
		
		@Override
		protected void onPostExecute(MeasurementInfo result) {
			// Dismissed first so the loading dialog closes even when the result is null and no car
			// dialog follows.
			if(loadingDialog.isShowing()){
		        loadingDialog.dismiss();
		     }
			if(result!=null){
				try{
					// Any exception while building the dialog is caught, and the basic car dialog
					// is shown instead.
					carDialog(result);
				}catch(Exception e){
					e.printStackTrace();
					carDialog(result.car);
				}
			
			}
		}
		@Override
		protected void onPreExecute() {
			loadingDialog = new MyDialog(con);

			loadingDialog.show();
		}
	}
	/**
	 * Turns the available-series JSON array into MeasurementType objects, looked up in
	 * Constants.measurementTypes by each entry's Value; unknown values and types with code i or s
	 * are left out. The looked-up object gets the server's MeasurementTitle as its text and is
	 * added as it is, so geLiveInfo later writes numeric values onto those same objects.
	 */
	private ArrayList<MeasurementType> jsonParserAvailableDataSeries(String jsonStr) throws JSONException {
		ArrayList<MeasurementType> mTypes=new ArrayList<MeasurementType>();
    	JSONArray sss=new JSONArray(jsonStr);
		for (int i = 0; i < sss.length(); i++) {
			JSONObject ss=sss.getJSONObject(i);
			String ODataSeries_Name = ss.getString("MeasurementTitle");
			long ODataSeries_Value = ss.getLong("Value");
			MeasurementType type=Constants.measurementTypes.get(ODataSeries_Value);
			if(type!=null){
				if(!type.code.equals("i")&&!type.code.equals("s")){
					type.text=ODataSeries_Name;
					mTypes.add(type);
				}
			}
		}
		return mTypes;
    }
	
	/**
	 * Greys out an icon: saturation 0 removes colour, and alpha 128 out of 255 draws it at about
	 * half opacity; setUnlocked undoes both.
	 */
	public static void setLocked(ImageView ivImage) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);

		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		ivImage.setColorFilter(filter);
		ivImage.setAlpha(128);
	}
	/**
	 * The sign of the status picks greyed or normal drawing and its size picks the icon, so -1
	 * shows the stationary icon greyed out, while 0 or values above 4 show the warning icon. Both
	 * steps run on every call, which matters for recycled row views.
	 */
	private void setStatusImage(ImageView statusView,Car car){
		if (car.getStatus()<0) {
			setLocked(statusView);
		}else{
			setUnlocked(statusView);
		}
		switch (Math.abs(car.getStatus())) {
			case 1:statusView.setImageResource(R.drawable.status_stationary);break;
			case 2:statusView.setImageResource(R.drawable.status_moving);break;
			case 3:statusView.setImageResource(R.drawable.status_notconnected);break;
			case 4:statusView.setImageResource(R.drawable.status_stopped);break;
			default: statusView.setImageResource(R.drawable.status_warning);

		}
		
	}
	public static void setUnlocked(ImageView ivImage) {
		ivImage.setColorFilter(null);
		ivImage.setAlpha(255);
	}

	 /**
	  * Builds the dialog from the car alone, without network data: title number, name and a status
	  * row with icon and label. Cars with HuGo also get rows for MA and HuGo registration, shown
	  * as a check or cross mark, and a balance row where 0 is ok, 1 is low and any other value is
	  * empty. Back and outside touches cannot close it; only OK does.
	  */
	 public void carDialog(final Car car){
		    AlertDialog.Builder builder = new AlertDialog.Builder(con);

			LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout dialogLayout = new LinearLayout(con);
			dialogLayout = (LinearLayout) inflater.inflate(R.layout.car_detail_dialog, null);
			TextView titleView=(TextView)dialogLayout.findViewById(R.id.title);
			titleView.setText(car.getNumber());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout table=(LinearLayout)dialogLayout.findViewById(R.id.table);
			TextView nameText=(TextView)dialogLayout.findViewById(R.id.nametext);
			nameText.setText(car.getName());
		  	LinearLayout row=  (LinearLayout) LayoutInflater.from(con).inflate(R.layout.car_detail_row, null);
	    	TextView text1=(TextView)row.findViewById(R.id.text1);
	    	TextView text2=(TextView)row.findViewById(R.id.text2);
	    	ImageView image=(ImageView)row.findViewById(R.id.image);
	    	text1.setText(con.getString(R.string.status)+": ");
	    	setStatusImage(image, car);
	    	image.setVisibility(View.VISIBLE);
	    	text2.setText(getStringStatus(car));
			table.addView(row);

		    if (car.getHasHuGo()) {


			  	row=  (LinearLayout) LayoutInflater.from(con).inflate(R.layout.car_detail_row, null);
		    	text1=(TextView)row.findViewById(R.id.text1);
		    	text2=(TextView)row.findViewById(R.id.text2);
		    	text1.setText(con.getString(R.string.ma_registration)+": ");
				text2.setText(car.getRegisteredMA()?"\u2713":"\u2717");
				table.addView(row);
				
			  	row=  (LinearLayout) LayoutInflater.from(con).inflate(R.layout.car_detail_row, null);
		    	text1=(TextView)row.findViewById(R.id.text1);
		    	text2=(TextView)row.findViewById(R.id.text2);
		    	text1.setText(con.getString(R.string.hugoregistration)+": ");
				text2.setText(car.getRegisteredHuGo()?"\u2713":"\u2717");
				table.addView(row);


				row=  (LinearLayout) LayoutInflater.from(con).inflate(R.layout.car_detail_row, null);
		    	text1=(TextView)row.findViewById(R.id.text1);
		    	text2=(TextView)row.findViewById(R.id.text2);
		    	text1.setText(con.getString(R.string.balancetext)+": ");
		    	if (car.getBalanceStatus()==0) {
		    		text2.setText(con.getString(R.string.ok));
				}else if (car.getBalanceStatus()==1) {
					text2.setText(con.getString(R.string.low));
				}else{
					text2.setText(con.getString(R.string.empty));
				}
				table.addView(row);
			}
	    
			builder.setView(dialogLayout);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
	    	AlertDialog alert = builder.create();
	    	alert.setCancelable(false);
			alert.show();
	    }
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; the listeners here identify rows by position instead.
		return 0;
	}

	@Override
	public View getView(final int i, View convertView, ViewGroup parent) {
		   // Reuses the recycled row when the list passes one in, so every view state that can
		   // differ between cars is set again below on each call.
		   View v=convertView;
		    	v = convertView;
				
		        if (v == null) {
		        	
		            LayoutInflater vi;
		            vi = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            v = vi.inflate(R.layout.carlistitem, null);

		    }
		    preferences = new Preferences(con);
		
		    // Final so each click listener acts on the car at this position, not on whatever row
		    // the shared fields last pointed to.
		    final Car car=list.get(i);
		     number=(TextView)v.findViewById(R.id.number);
			 status=(ImageView)v.findViewById(R.id.status);
			 name=(TextView)v.findViewById(R.id.name);
			 rl=(RelativeLayout)v.findViewById(R.id.main);
			infoLayout=(RelativeLayout)v.findViewById(R.id.info);
			shareLayout=(RelativeLayout)v.findViewById(R.id.share);
			navigationLayout=(RelativeLayout)v.findViewById(R.id.navigate);
			mapLayout=(RelativeLayout)v.findViewById(R.id.map);
            locationTimeContainer = (LinearLayout) v.findViewById(R.id.location_time_container);
            lastDataContainer = (LinearLayout) v.findViewById(R.id.last_data_container);
            locationText = (MyTextView) v.findViewById(R.id.location_text);
		    timeText = (MyTextView) v.findViewById(R.id.time_text);
		    lastDataText = (MyTextView) v.findViewById(R.id.last_data_text);

            shareLayout.setVisibility(mode==17?View.VISIBLE:View.GONE);
			mapLayout.setVisibility(mode==17?View.VISIBLE:View.GONE);
			
			// Each action button checks connectivity first; when offline it shows an internet
			// error toast instead of starting getLiveData.
			shareLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AnalyticsHelper.LogEvent(con, this, AnalyticsHelper.Event.CLICK, AnalyticsHelper.Type.BUTTON,"Share");
					//Share
					if(ConnectionDetector.isConnectingToInternet(con))
					new getLiveData().execute(car.getServerId(),SHARE);
					else
						Toast.makeText(con, R.string.interneterror, Toast.LENGTH_SHORT).show();
				}
			});
			navigationLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AnalyticsHelper.LogEvent(con, this, AnalyticsHelper.Event.CLICK, AnalyticsHelper.Type.BUTTON,"Navigate");
					//Navigate
					if(ConnectionDetector.isConnectingToInternet(con))
					new getLiveData().execute(car.getServerId(),NAVIGATE);
					else
						Toast.makeText(con, R.string.interneterror, Toast.LENGTH_SHORT).show();
				}
			});
			mapLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					//Map
					AnalyticsHelper.LogEvent(con, this, AnalyticsHelper.Event.CLICK, AnalyticsHelper.Type.BUTTON,"Map");
					if(ConnectionDetector.isConnectingToInternet(con))
					new getLiveData().execute(car.getServerId(),MAP);
					else
						Toast.makeText(con, R.string.interneterror, Toast.LENGTH_SHORT).show();
				}
			});
			checkBox=(CheckBox)v.findViewById(R.id.car_checkBox);
			checkBoxLayout=(LinearLayout)v.findViewById(R.id.checkbox_layout);

	    setStatusImage(status, car);
			// Outside mode 15, Preferences decides the share, map and info buttons and the
			// location and last-data lines, which replaces the share and map visibility set from
			// mode 17 above.
			if(mode!=15){
				checkBoxLayout.setVisibility(View.VISIBLE);
				// The adapter keeps no checked state per row. Each bind sets the box from mode
				// alone, so mode 17 shows every box checked and other modes show every box
				// unchecked, and clicks only go to the listener.
				if(mode==17)
					checkBox.setChecked(true);
				else
					checkBox.setChecked(false);
                locationTimeContainer.setVisibility(preferences.getCarListLocationEnabled()?View.VISIBLE:View.GONE);
                lastDataContainer.setVisibility(preferences.getCarListLastDataEnabled()?View.VISIBLE:View.GONE);
				shareLayout.setVisibility(preferences.getCarLisShareButtonEnabled()?View.VISIBLE:View.GONE);
				mapLayout.setVisibility(preferences.getCarListMapButtonEnabled()?View.VISIBLE:View.GONE);
				infoLayout.setVisibility(preferences.getCarListInfoButtonEnabled()?View.VISIBLE:View.GONE);
                locationText.setText(car.shortLocation);
                timeText.setText(car.statusAge);
                lastDataText.setText(car.lastData);

			}else {
				checkBoxLayout.setVisibility(View.GONE);
                locationTimeContainer.setVisibility(View.GONE);
                lastDataContainer.setVisibility(View.GONE);
				shareLayout.setVisibility(View.GONE);
				mapLayout.setVisibility(View.GONE);
				infoLayout.setVisibility(View.VISIBLE);
			}
    		number.setText(car.getNumber());
    		name.setText(car.getName());
    		
        	// Stripes the rows: odd positions are transparent and even positions white_percent.
        	// The selected position then overrides either, so with selecteditem 3, row 3 gets
        	// colorAccent_ instead of transparent.
        	if (i%2==1) {
				rl.setBackgroundColor(Color.TRANSPARENT);
			}else {
				rl.setBackgroundColor(ContextCompat.getColor(con, R.color.white_percent));
				

			}
        	if (i==selecteditem) {
        		rl.setBackgroundColor(ContextCompat.getColor(con, R.color.colorAccent_));
			}
        	//balance
    		TextView balance=(TextView)v.findViewById(R.id.balance_text);
    		LinearLayout balanceLayout=(LinearLayout)v.findViewById(R.id.balancelayout);
    		LinearLayout balanceLayout1=(LinearLayout)v.findViewById(R.id.balance);
    		// Badge only for cars that have HuGo and are MA-registered. Without HuGo registration
    		// it shows a red R; otherwise balance 0 hides it, 1 shows L on the tank-level colour
    		// and any other value shows a red E. Every path sets the visibility, so a recycled row
    		// never keeps another car's badge.
    		if (car.getHasHuGo()&&car.getRegisteredMA()) {
    			
    			balanceLayout1.setVisibility(View.VISIBLE);
    			if (!car.getRegisteredHuGo()) {
    				balanceLayout1.setBackgroundColor(con.getResources().getColor(R.color.red));
    				balance.setText("R");
    			}else {
    				if (car.getBalanceStatus()==0) {
						balanceLayout1.setVisibility(View.GONE);
	    			}else if (car.getBalanceStatus()==1) {
						balanceLayout1.setBackgroundColor(con.getResources().getColor(R.color.tanklevel));
						balance.setText("L");
					}else {
						balanceLayout1.setBackgroundColor(con.getResources().getColor(R.color.red));
						balance.setText("E");

					}
				}
			}else {
				balanceLayout1.setVisibility(View.GONE);
			}
        	checkBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// the clicked box itself, not the field that holds the last bound row's box
					listItemCheckedChangeListener.onListItemCheckedChange(i, ((CheckBox) v).isChecked());
					
				}
			});
        	
        	// Mode 15 shows the basic dialog from the car already in the list. Other modes need
        	// the network, since geLiveInfo first fetches the current measurement.
        	infoLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AnalyticsHelper.LogEvent(con, this, AnalyticsHelper.Event.CLICK, AnalyticsHelper.Type.BUTTON,"Info");
					// Info
					if(mode==15)
						carDialog(car);
					else if(ConnectionDetector.isConnectingToInternet(con)){
						MeasurementInfo mInfo=new MeasurementInfo();
						mInfo.car=car;
						new geLiveInfo().execute(mInfo);
					}else {
						Toast.makeText(con, R.string.interneterror, Toast.LENGTH_SHORT).show();

					}
				}
			});
		return v;
	}
	/**
	 * Swaps the backing list without notifying; the caller has to call notifyDataSetChanged before
	 * the rows change.
	 */
	public void setList(ArrayList<Car> list) {
		this.list = list;
	}
	/**
	 * Only stores the position, keeping the old one in prevselecteditem; the highlight appears
	 * when getView next binds that row.
	 */
	public void setSelecteditem(int selecteditem) {
		this.prevselecteditem=this.selecteditem;

		this.selecteditem = selecteditem;
	}
	/**
	 * Two-argument form that fixes mode 15 and leaves the checkbox listener null; in that mode the
	 * checkbox layout is hidden.
	 */
	public carListAdapter(ArrayList<Car> list,Context con) {
		super();
		mode=15;
		this.con=con;
		this.list=list;
	}
	 /**
	  * Lays out a fetched MeasurementInfo: number as title, name as description, date and resolved
	  * location. It then adds rows for status, status age, speed, the HuGo rows as in
	  * carDialog(Car), latitude, longitude and each data series that has a value. Exceptions
	  * thrown here reach geLiveInfo.onPostExecute.
	  */
	 public void carDialog(final MeasurementInfo info){
		    AlertDialog.Builder builder = new AlertDialog.Builder(con);
	
			LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout dialogLayout = new LinearLayout(con);
			dialogLayout = (LinearLayout) inflater.inflate(R.layout.car_detail_dialog, null);
			MyTextView nameTextView=(MyTextView)dialogLayout.findViewById(R.id.title);
			nameTextView.setText(info.car.getNumber());
			MyTextView description=(MyTextView)dialogLayout.findViewById(R.id.description);
			description.setVisibility(View.VISIBLE);
			description.setText(info.car.getName());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout table=(LinearLayout)dialogLayout.findViewById(R.id.table);
			MyTextView dateText=(MyTextView)dialogLayout.findViewById(R.id.date_text);
			dateText.setText(info.date);
			dialogLayout.findViewById(R.id.date_text).setVisibility(View.VISIBLE);
			MyTextView nameText=(MyTextView)dialogLayout.findViewById(R.id.nametext);
			nameText.setText(info.location);
		  	LinearLayout row=  (LinearLayout) LayoutInflater.from(con).inflate(R.layout.car_detail_row, null);
	    	MyTextView text1=(MyTextView)row.findViewById(R.id.text1);
	    	MyTextView text2=(MyTextView)row.findViewById(R.id.text2);
	    	ImageView image=(ImageView)row.findViewById(R.id.image);
	    	text1.setText(con.getString(R.string.status));
	    	setStatusImage(image, info.car);
	    	image.setVisibility(View.VISIBLE);
	    	text2.setText(getStringStatus(info.car));
			table.addView(row);
	    	
	    	
	    	row=  (LinearLayout) LayoutInflater.from(con).inflate(R.layout.car_detail_row, null);
	    	text1=(MyTextView)row.findViewById(R.id.text1);
	    	text2=(MyTextView)row.findViewById(R.id.text2);
	    	// Only the first colon separates the label from the value, and later colons stay in
	    	// the value. statusAge needs at least one colon, otherwise stas[1] is out of range.
	    	// That exception is caught in geLiveInfo.onPostExecute, and the basic car dialog appears.
	    	String[] stas = info.car.statusAge.replaceFirst(":", "#").split("#");
	    	text1.setText(stas[0]);
			text2.setText(stas[1]);
			table.addView(row);
		    
	    	row=  (LinearLayout) LayoutInflater.from(con).inflate(R.layout.car_detail_row, null);
	    	text1=(MyTextView)row.findViewById(R.id.text1);
	    	text2=(MyTextView)row.findViewById(R.id.text2);
	    	text1.setText(con.getString(R.string.speed));
			// Speed is the cs value kept as text from the live record, for example "54.0",
			// followed by the unit from UnitTools.
			text2.setText(info.speed+" "+UnitTools.getSpeedUnit());
			table.addView(row);
		    if (info.car.getHasHuGo()) {

			  	
			  	row=  (LinearLayout) LayoutInflater.from(con).inflate(R.layout.car_detail_row, null);
		    	text1=(MyTextView)row.findViewById(R.id.text1);
		    	text2=(MyTextView)row.findViewById(R.id.text2);
		    	text1.setText(con.getString(R.string.ma_registration)+": ");
				text2.setText(info.car.getRegisteredMA()?"\u2713":"\u2717");
				table.addView(row);
				
			  	row=  (LinearLayout) LayoutInflater.from(con).inflate(R.layout.car_detail_row, null);
		    	text1=(MyTextView)row.findViewById(R.id.text1);
		    	text2=(MyTextView)row.findViewById(R.id.text2);
		    	text1.setText(con.getString(R.string.hugoregistration)+": ");
				text2.setText(info.car.getRegisteredHuGo()?"\u2713":"\u2717");
				table.addView(row);


				row=  (LinearLayout) LayoutInflater.from(con).inflate(R.layout.car_detail_row, null);
		    	text1=(MyTextView)row.findViewById(R.id.text1);
		    	text2=(MyTextView)row.findViewById(R.id.text2);
		    	text1.setText(con.getString(R.string.balancetext)+": ");
		    	if (info.car.getBalanceStatus()==0) {
		    		text2.setText(con.getString(R.string.ok));
				}else if (info.car.getBalanceStatus()==1) {
					text2.setText(con.getString(R.string.low));
				}else{
					text2.setText(con.getString(R.string.empty));
				}
				table.addView(row);
			}
	    	
	    	
	    	row=  (LinearLayout) LayoutInflater.from(con).inflate(R.layout.car_detail_row, null);
	    	text1=(MyTextView)row.findViewById(R.id.text1);
	    	text2=(MyTextView)row.findViewById(R.id.text2);
	    	text1.setText(con.getString(R.string.latitude));
			text2.setText(""+info.latitude);
			table.addView(row);
			
			row=  (LinearLayout) LayoutInflater.from(con).inflate(R.layout.car_detail_row, null);
	    	text1=(MyTextView)row.findViewById(R.id.text1);
	    	text2=(MyTextView)row.findViewById(R.id.text2);
	    	text1.setText(con.getString(R.string.longitude));
			text2.setText(""+info.longitude);
			table.addView(row);
	    	
	    	
	    	// Skips series that geLiveInfo marked with -999999; the double compares exactly with
	    	// that int. The others show one decimal in the default locale, so 12.345 becomes 12.3
	    	// and then the unit, with a comma as separator in some locales.
	    	for (MeasurementType measurementType : info.data) {
	    		if (measurementType.getNumeric_value()!=-999999) {

					row=  (LinearLayout) LayoutInflater.from(con).inflate(R.layout.car_detail_row, null);
			    	text1=(MyTextView)row.findViewById(R.id.text1);
			    	text2=(MyTextView)row.findViewById(R.id.text2);
			    	text1.setText(measurementType.text);
					text2.setText(String.format("%.1f", measurementType.getNumeric_value())+" "+measurementType.unit);
					table.addView(row);
				}
			}
	    	
	    	 
	    	
	
			builder.setView(dialogLayout);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
	    	AlertDialog alert = builder.create();
	    	alert.setCancelable(false);
			alert.show();
	    }
}
