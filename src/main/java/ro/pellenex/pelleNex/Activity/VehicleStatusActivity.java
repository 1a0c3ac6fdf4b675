/*
 * Lets the user pick vehicles from a server search and keep a locally stored list of vehicle
 * statuses. A search sends the text as a "filter" parameter in a background task, and the JSON
 * reply becomes Car objects shown in the upper list and handed to the application object. Tapping
 * a car saves a VehicleStatus through VehicleStatusDAO, and a long press on a saved entry deletes
 * it. Each change reloads the lower list from the DAO. The add button and the back key switch
 * between the search panel and the button row.
 */
package ro.pellenex.pelleNex.Activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.Database.DAO.VehicleStatusDAO;
import ro.pellenex.pelleNex.Database.Types.VehicleStatus;
import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.Listadapters.VehicleStatusAdapter;
import ro.pellenex.pelleNex.Listadapters.carListAdapter;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.ConnectionDetector;
import ro.pellenex.pelleNex.Tools.HttpReq;
import ro.pellenex.pelleNex.types.Car;

public class VehicleStatusActivity extends Activity {

	private LinearLayout nodata;
	private HttpReq httpreq;
	private HttpClient httpclient;
	private MyApplication myapp;
	/**
	 * Created once in initLayout and passed to carListAdapter. Later updates clear and refill this
	 * same object before calling notifyDataSetChanged.
	 */
	private ArrayList<Car> list;
	private carListAdapter myAdapter;
	private String TAG = "carList";
	private ListView carlist;
	private Button search, cancel;
	private EditText searchtext;
	private Button addButton;
	private ArrayList<Car> prevlist;
	
	private ListView vehicleStatusList;
	private VehicleStatusDAO vehicleStatusDAO;
	private VehicleStatusAdapter vehicleStatusAdapter;
	/**
	 * Rows of the lower list, always rebuilt in full from the DAO by refreshVEhicleStatusList.
	 */
	private ArrayList<VehicleStatus> vslist;

	private LinearLayout vehicleListLayout;
	private LinearLayout buttonlayout;
	/**
	 * Index of the highlighted car, -1 for none; loaded from MyApplication and reset to -1 by each
	 * new search.
	 */
	private int selecteditem = -1;
	private SharedPreferences.OnSharedPreferenceChangeListener listen;
    private LocalBroadcastManager lbm;
	
	/**
	 * Empties this.list, then appends every element of the argument in order, so the list object
	 * itself stays the same.
	 */
	private void copyList(ArrayList<Car> list) {
		this.list.clear();
		for (int i = 0; i < list.size(); i++) {
			this.list.add(list.get(i));
		}
	}

	/**
	 * Must run after onCreate has looked up the views and set vehicleStatusDAO. The adapters are
	 * attached here, and refreshVEhicleStatusList reads from the DAO at once.
	 */
	private void initLayout() {
		this.httpreq = new HttpReq(this);
		this.myapp = (MyApplication) getApplicationContext();
		this.httpclient = this.myapp.getHttpclient();
		this.list = new ArrayList<>();
		this.vslist = new ArrayList<>();
		this.myAdapter = new carListAdapter(this.list, this);
		this.carlist.setAdapter(this.myAdapter);
		this.selecteditem = this.myapp.getSelecteditem();
		
		this.vehicleStatusAdapter = new VehicleStatusAdapter(this.vslist,this); 
		this.vehicleStatusList.setAdapter(this.vehicleStatusAdapter);
		refreshVEhicleStatusList();
		List<NameValuePair> nvp = new ArrayList<>(1);
        this.lbm = LocalBroadcastManager.getInstance(this);
		this.search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// An empty search text is refused with a toast and no request is made.
				if (searchtext.getText().toString().equals("")) {
					Toast.makeText(VehicleStatusActivity.this,
							"Can't search without text!", Toast.LENGTH_SHORT)
							.show();
				} else {
					List<NameValuePair> nvp = new ArrayList<NameValuePair>(1);
					nvp.add(new BasicNameValuePair("filter", searchtext
							.getText().toString()));
					// Any earlier selection is cleared in the application object, in this field
					// and in the adapter, because positions in the new result no longer match.
					myapp.setSelecteditem(-1);
					selecteditem = -1;
					myAdapter.setSelecteditem(-1);
					Boolean internetConnectionAvailable = ConnectionDetector.isConnectingToInternet(VehicleStatusActivity.this);
					if (internetConnectionAvailable) {
						// The filter is saved to MyApplication only when the request actually
						// starts; when offline it keeps its previous value.
						new getlist().execute(nvp);
						myapp.setListfilter(searchtext.getText().toString());
					} else {
						Toast.makeText(VehicleStatusActivity.this,
								getResources().getString(R.string.interneterror),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		this.cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the search text and the displayed results without contacting the server;
				// the saved status list below is untouched.
				searchtext.setText("");
				list.clear();
				myAdapter.notifyDataSetChanged();
			}
		});
		this.carlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes this.list, the same rows the adapter shows. The car's
				// server id, number, status and name go into a new VehicleStatus with a literal 0
				// as the fourth argument, and then the lower list is reloaded.
				Car car = list.get(position);
				vehicleStatusDAO.addVehicleStatus(new VehicleStatus(car.getServerId(), car.getNumber(), car.getStatus() , 0, car.getName()));
				refreshVEhicleStatusList();
			}
		});
		this.vehicleStatusList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Deletes by the entry's vehicle id, not by row position. Returning true consumes
				// the long press so no click follows.
				VehicleStatus entity = vslist.get(position);
				vehicleStatusDAO.deleteVehiclestatus(entity.getVehicleId()); 
				refreshVEhicleStatusList();
				return true;
			}
			
		});
		this.addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				vehicleListLayout.setVisibility(View.VISIBLE);
				buttonlayout.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Expects a "data" array with one object per car. Keys "I", "N", "L", "D" and "S" are required
	 * and "C" is optional; a missing required key throws JSONException to the caller. The
	 * empty-state view is chosen from the new results before the refresh flag is checked.
	 */
	private void jsonParser(String json, final Boolean refresh)
			throws JSONException {
		boolean changed = false;
		ArrayList<Car> list = new ArrayList<>();
		JSONObject jObj = new JSONObject(json);
		JSONArray jArray;

		jArray = jObj.getJSONArray("data");
		for (int i = 0; i < jArray.length(); i++) {
            JSONObject result = jArray.getJSONObject(i);
            Car car = new Car();
            car.setServerId(result.getInt("I"));
            car.setName(result.getString("N"));
            car.setNumber(result
                    .getString("L"));
            car.setDescription(result
                    .getString("D"));
            car.setStatus(result.getInt("S"));
            if (result.has("C")) {
                car.setChat(result.getInt("C"));
            }
            list.add(car);
        }
        // No results hides the list and shows the nodata panel; for example, {"data":[]} leaves
        // carlist GONE.
        if (list.size() == 0) {
            this.carlist.setVisibility(View.GONE);
            this.nodata.setVisibility(View.VISIBLE);
        } else {
            this.carlist.setVisibility(View.VISIBLE);
            this.nodata.setVisibility(View.GONE);
        }
		
		if (refresh) {
			this.prevlist = this.myapp.getList();
            for (int i = 0; !changed && i < prevlist.size(); i++) {
                if (prevlist.get(i).getStatus() != list.get(i).getStatus()) {
                    changed = true;
                }
            }
			if (changed) {
				this.copyList(this.prevlist);
				this.myAdapter.notifyDataSetChanged();
			}
		} else {
			// A normal search replaces the shown results and passes this.list to MyApplication.
			copyList(list);
			this.myAdapter.notifyDataSetChanged();
			myapp.setList(this.list);
			
			
		}
        
	}
	
	/**
	 * Clear then addAll keeps the same list object; entries appear in the order the DAO returns
	 * them.
	 */
	private void refreshVEhicleStatusList() {
		this.vslist.clear();
		this.vslist.addAll(this.vehicleStatusDAO.getAllVehicleStatus());
		this.vehicleStatusAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes the search panel and restores the button row; only when the panel is
		// already hidden does it finish the activity.
		if (this.vehicleListLayout.getVisibility() == View.VISIBLE) {
			this.vehicleListLayout.setVisibility(View.GONE);
			this.buttonlayout.setVisibility(View.VISIBLE);
		} else {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehiclestatus);

		this.carlist = (ListView) findViewById(R.id.carlist);
		this.vehicleStatusList = (ListView) findViewById(R.id.vehiclestatuslist);
		this.search = (Button) findViewById(R.id.search);
		this.cancel = (Button) findViewById(R.id.cancel);
		this.searchtext = (EditText) findViewById(R.id.searchtext);
		this.nodata = (LinearLayout) findViewById(R.id.nodata);
		// The DAO is set before initLayout, which loads the saved statuses straight away.
		this.vehicleStatusDAO = VehicleStatusDAO.initializeInstance(this);
		this.addButton = (Button) findViewById(R.id.addbutton);
		this.vehicleListLayout = (LinearLayout) findViewById(R.id.vehiclelistlayout);
		this.buttonlayout = (LinearLayout) findViewById(R.id.buttonlayout);
		initLayout();
	}

	/**
	 * Foreground search: shows a progress dialog, fetches the filtered vehicles in the background,
	 * then parses them as a fresh result with refresh set to false.
	 */
	private class getlist extends
			AsyncTask<List<NameValuePair>, Boolean, String> {

		private MyDialog progress;

		@Override
		protected void onPreExecute() {
			this.progress = new MyDialog(VehicleStatusActivity.this);
			this.progress.show();
		}

		@Override
		protected String doInBackground(List<NameValuePair>... arg0) {

			// arg0[0] is the list built in the search click handler, holding the single "filter"
			// pair.
			String json = httpreq.getData(httpclient, myapp.link
					+ "/Mobile/GetVehiclesByFilter?", arg0[0]);

			return json;
		}

		protected void onPostExecute(String json) {
			if (progress.isShowing()) {
				progress.dismiss();
			}
			try {
				// On a parse error the displayed list is cleared and the user is told.
				jsonParser(json, false);
			} catch (JSONException e) {
				e.printStackTrace();
				list.clear();
				myAdapter.notifyDataSetChanged();
				Toast.makeText(VehicleStatusActivity.this,
						getResources().getString(R.string.interneterror), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Sends the same request as getlist, but its dialog is created and never shown, so isShowing()
	 * is false and dismiss is skipped. The reply goes through jsonParser with refresh true, and
	 * parse errors are only printed.
	 */
	private class refreshList extends
	AsyncTask<List<NameValuePair>, Boolean, String> {

		private MyDialog progress;

		@Override
		protected void onPreExecute() {
			this.progress = new MyDialog(VehicleStatusActivity.this);
		}

		@Override
		protected String doInBackground(List<NameValuePair>... arg0) {

			String json = httpreq.getData(httpclient, myapp.link
					+ "/Mobile/GetVehiclesByFilter?", arg0[0]);

			return json;
		}

		protected void onPostExecute(String json) {
			if (progress.isShowing()) {
				progress.dismiss();
			}
			try {
				jsonParser(json, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
