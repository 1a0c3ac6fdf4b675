/*
 * Shows a searchable list of vehicles in one of two modes and keeps it in step with a local store
 * of chosen vehicles held by CarDao. In MULTIPLE_CAR_SELECT_MODE the vehicles are fetched from the
 * server by filter text, parsed into allCar, and narrowed by copyList to those not yet in the
 * store. In SELECTED_CAR_LIST_MODE they are read straight from the store. Checking a row adds or
 * removes that vehicle in the store, so it moves between the two lists after a delayed refresh.
 * After each load, a second request fetches live status for the shown vehicles and merges it into
 * them by server id.
 */
package ro.pellenex.pelleNex.Tabs.Live;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.CustomFonts.MyEditText;
import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.Database.DAO.CarDao;
import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.Listadapters.carListAdapter;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.AnalyticsHelper;
import ro.pellenex.pelleNex.Tools.ConnectionDetector;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.Tools.Interfaces.CarSelectionChangeListener;
import ro.pellenex.pelleNex.Tools.Interfaces.ListItemCheckedChangeListener;
import ro.pellenex.pelleNex.Tools.MultiTool;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.types.Car;
import ro.pellenex.pelleNex.types.CarStatus;
import ro.pellenex.pelleNex.types.User;

public class LiveCarList extends Fragment implements ListItemCheckedChangeListener {
	/**
	 * Values carried in the "mode" argument set by newInstance and read back in onCreateView.
	 */
	public static final int MULTIPLE_CAR_SELECT_MODE = 16, SELECTED_CAR_LIST_MODE = 17;
	/**
	 * Context saved in onAttach and used for every system service, dialog, toast and request here;
	 * several handlers cast it to Activity.
	 */
	private Context activity;
	private ListView carlist;
	public MyEditText searchtext;
	/**
	 * list is the adapter's backing list, so it is only changed in place and then followed by
	 * notifyDataSetChanged; allCar keeps the last parsed server result unfiltered, so copyList can
	 * rebuild list without a new request.
	 */
	private ArrayList<Car> list, allCar;
	private carListAdapter myAdapter;
	private MyApplication myapp;
	private LinearLayout search, cancel, nodata;
	private String TAG = "carList";
    private int mode = MULTIPLE_CAR_SELECT_MODE;
	private MyTextView noDataText;
    private CarDao carDao;
    private CarSelectionChangeListener carSelectionChangeListener;
    /**
     * Pending delayed refresh, replaced on each check change.
     */
    private CountDownTimer countDownTimer;
    private Preferences preferences;

	public LiveCarList() {
		// Required empty public constructor
	}

	/**
	 * Delays the rebuild so several quick check changes cause one refresh: each call cancels the
	 * pending timer and starts a new one-second one. For example, checks at 0 ms and 400 ms cancel
	 * the first timer, and the list is rebuilt once at about 1400 ms.
	 */
	private void carCheckedRefresh() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // In selection mode the rows are recomputed from the cached allCar minus stored
                // cars; in selected mode they are re-read from the store.
                if (mode == MULTIPLE_CAR_SELECT_MODE) {
                    copyList(allCar);
                } else {
                    list.clear();
                    list.addAll(carDao.getAllCar());
                }

                if (list.size() == 0) {
                    carlist.setVisibility(View.GONE);
                    nodata.setVisibility(View.VISIBLE);
                } else {
                    carlist.setVisibility(View.VISIBLE);
                    nodata.setVisibility(View.GONE);
                }
                try {
                    noDataText.setText(R.string.nodata);
                } catch (Exception ignored) {}

                myAdapter.notifyDataSetChanged();
            }
        }.start();
    }

    /**
     * Keeps only cars whose server id has no entry in the store, i.e. cars not yet chosen; this
     * costs one store lookup per car.
     */
    private void copyList(ArrayList<Car> allCarList) {
        list.clear();
        for (int i = 0; i < allCarList.size(); i++) {
            if(carDao.getCar(allCarList.get(i).getServerId()) == null)
            {
                list.add(allCarList.get(i));
            }
        }
    }

    /**
     * Expects an object with a "data" array whose entries must have I, N, L, D, S and ts; a
     * missing key throws JSONException, which leaves allCar partly filled and list unchanged
     * because copyList is not reached. C, hh, hm, hr and hb are optional.
     */
    private void jsonParser(String content, Boolean needPhone) throws JSONException {
        int length;
        // Cleared first so each response replaces the previous one rather than adding to it.
        allCar.clear();
        Car inverter;
        JSONObject jObj = new JSONObject(content);
        JSONArray cars = jObj.getJSONArray("data");
        length = cars.length();
        for (int i = 0; i < length; i++) {
            JSONObject jO = cars.getJSONObject(i);
            inverter = new Car();
            inverter.setServerId(jO.getInt("I"));
            inverter.setName(jO.getString("N"));
            String carNunber = jO.getString("L");
            String token = preferences.getPrivateUserInfo()[0];
            inverter.setNumber(carNunber);
            inverter.setDescription(jO.getString("D"));
            inverter.setStatus(jO.getInt("S"));
            inverter.setTemperatureSensor(jO.getInt("ts"));
            if (jO.has("C")) {
                inverter.setChat(jO.getInt("C"));
            }
            if (jO.has("hh")) {
                // Only a value of 1 counts as true; 0 or any other number gives false.
                inverter.setHasHuGo(jO.getInt("hh") == 1);
            }
            if (jO.has("hm")) {
                inverter.setRegisteredMA(jO.getInt("hm") == 1);
            }
            if (jO.has("hr")) {
                inverter.setRegisteredHuGo(jO.getInt("hr") == 1);
            }
            if (jO.has("hb")) {
                inverter.setBalanceStatus(jO.getInt("hb"));
            }
            allCar.add(inverter);
        }
        copyList(allCar);
        refreshList();
		hideKeyboard();
	}


	/**
	 * onCreateView reads the mode back from this bundle, so the fragment should be created here
	 * rather than through the bare constructor.
	 */
	public static LiveCarList newInstance(int mode) {

		Bundle args = new Bundle();

        args.putInt("mode", mode);
		LiveCarList fragment = new LiveCarList();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Shows either the list or the no-data panel depending on list size, and resets the message to
	 * the general no-data text, which replaces the admin text set in onViewCreated once a list is
	 * refreshed.
	 */
	private void refreshList() {
		if (list.size() == 0) {
			carlist.setVisibility(View.GONE);
			nodata.setVisibility(View.VISIBLE);
		} else {
			carlist.setVisibility(View.VISIBLE);
			nodata.setVisibility(View.GONE);
		}
		try {
			noDataText.setText(R.string.nodata);
		} catch (Exception ignored) {}

		myAdapter.notifyDataSetChanged();
	}

    /**
     * Counts the rows currently shown; in selected mode after a text search this can be fewer than
     * the store holds.
     */
    public int getSelectedCarsNumber(){
	    return list.size();
    }


    /**
     * Uses the search field's window token; a NullPointerException, such as when the view is not
     * yet created, is printed and not rethrown.
     */
    public void hideKeyboard() {
		try {

			InputMethodManager manager
					= (InputMethodManager) activity.getSystemService(
					Activity.INPUT_METHOD_SERVICE);

			manager.hideSoftInputFromWindow(
					searchtext.getWindowToken(), 0);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAttach(Context context) {
		this.activity = context;
		super.onAttach(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		this.setHasOptionsMenu(false);
		View myInflatedView = inflater.inflate(R.layout.fragment_live_car_list, container, false);
        // getArguments() returns null when no arguments were set, so this line relies on creation
        // through newInstance.
        mode = getArguments().getInt("mode", MULTIPLE_CAR_SELECT_MODE);
		carlist = (ListView) myInflatedView.findViewById(R.id.carlist);
		search = (LinearLayout) myInflatedView.findViewById(R.id.search);
		cancel = (LinearLayout) myInflatedView.findViewById(R.id.cancel);
		searchtext = (MyEditText) myInflatedView.findViewById(R.id.searchtext);
        ImageView check_icon = (ImageView) myInflatedView.findViewById(R.id.check_icon);
        // The icon matches the bulk action of check_layout: check-all in selection mode,
        // uncheck-all otherwise.
        check_icon.setImageResource(mode == MULTIPLE_CAR_SELECT_MODE ? R.drawable.ic_all_check : R.drawable.ic_all_uncheck);
		// Any editor action on the field, such as the keyboard's search or enter key, runs a
		// search; returning false leaves the default handling in place.
		searchtext.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				search();
				return false;
			}
		});
		nodata = (LinearLayout) myInflatedView.findViewById(R.id.nodata);
		noDataText = myInflatedView.findViewById(R.id.nodata_text);
		// The DAO is created here, before onViewCreated and every later handler that reads it.
		carDao = CarDao.initializeInstance(activity);

		return myInflatedView;
	}

	@Override
	public void onDestroy() {
		// When destroyed while resumed, the fragment also removes itself through a transaction.
		if(isResumed()) {
			getFragmentManager().beginTransaction().remove(this).commit();
		}
		super.onDestroy();
	}

    @Override
    public void onListItemCheckedChange(int position, boolean isChecked) {
        // Bounds check against the current rows, which can change while the delayed refresh is
        // pending.
        if (list.size() > 0 && position >= 0 && position < list.size()) {
            Car carItem = list.get(position);
            // Toggles store membership by server id, then schedules the delayed rebuild; the
            // listener is told at once, before the row moves.
            if (carDao.getCar(carItem.getServerId()) != null) {
                carDao.deleteCar(carItem);
            } else {
                carDao.addCar(carItem);
            }
            carCheckedRefresh();
            if (carSelectionChangeListener != null) {
                carSelectionChangeListener.onCarSelectionChanged();
            }
        }
    }

    @Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		myapp = (MyApplication) activity.getApplicationContext();

		// Lists and adapter are built here, after the views exist; the adapter gets this fragment
		// as its check listener.
		list = new ArrayList<>();
		allCar = new ArrayList<>();
		myAdapter = new carListAdapter(list, activity, mode, this);
		carlist.setAdapter(myAdapter);
		List<NameValuePair> params = new ArrayList<>(1);

		preferences = new Preferences(activity);
		User user = myapp.getCurrentUser();
        // Outside selected mode, non-admin users get an immediate fetch with an empty filter;
        // admins get no fetch, an admin-specific empty message and the keyboard, so they start by
        // typing a filter.
        if (mode != SELECTED_CAR_LIST_MODE) {
            if (!user.getAdmin()) {
                ((Activity) activity).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                if (ConnectionDetector.isConnectingToInternet(activity)) {
                    params.add(new BasicNameValuePair("filter", ""));
                    new getList().execute(params);
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.interneterror), Toast.LENGTH_LONG).show();
                }
            } else{
                noDataText.setText(R.string.nodata_admin);
                if(mode!=SELECTED_CAR_LIST_MODE) {
                    showKeyboard();
                }
            }
        } else {
            // Loads from the store and requests statuses for what it found.
            reloadSelectedCars();
        }
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                AnalyticsHelper.LogEvent(activity, this, AnalyticsHelper.Event.CLICK, AnalyticsHelper.Type.BUTTON, "Search");
                search();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text then reloads without a filter: a server fetch in selection
				// mode, the whole store in selected mode.
				searchtext.setText("");

                if (mode != SELECTED_CAR_LIST_MODE) {
                    List<NameValuePair> params = new ArrayList<>(1);
                    params.add(new BasicNameValuePair("filter", ""));
                    myAdapter.setSelecteditem(-1);
                    if (ConnectionDetector.isConnectingToInternet(activity)) {
                        new getList().execute(params);
                    } else {
                        Toast.makeText(activity, getResources().getString(R.string.interneterror), Toast.LENGTH_LONG).show();
                    }
                } else {
                    list.clear();
                    list.addAll(carDao.getAllCar());
                    refreshList();
                }
			}
		});
		carlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long mylng) {
			}
		});

		// In selection mode every shown car is added to the store, so with a filter only the
		// filtered cars are added; otherwise the whole store is cleared, not only the shown rows.
		// Either way all shown cars have changed sides, so the list is emptied.
		getView().findViewById(R.id.check_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    if(mode == MULTIPLE_CAR_SELECT_MODE) {
                    for (Car car: list) {
                        carDao.addCar(car);
                    }
                } else {
			        carDao.deleteAllCar();
                }
                carSelectionChangeListener.onCarSelectionChanged();
                list.clear();
                refreshList();
			}
		});

	}

    /**
     * The status request runs only when there are rows, because getVehicleStatuses reads the last
     * row; offline, a toast is shown.
     */
    public void refreshStatuses() {
		if (ConnectionDetector.isConnectingToInternet(activity)) {
			if (list.size() > 0) {
				new getVehicleStatuses().execute();
			}
		} else {
			Toast.makeText(activity, R.string.interneterror, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Rebuilds from the cached allCar without a new vehicle request, then refreshes statuses.
	 */
	public void reloadNotSelectedCars() {
		copyList(allCar);
		refreshStatuses();
	}

	public void reloadSelectedCars() {
		list.clear();
		list.addAll(carDao.getAllCar());
		refreshStatuses();
	}

	/**
	 * Selection mode sends the text to the server as the filter; selected mode filters the store
	 * locally, with empty text meaning the whole store.
	 */
	public void search() {
	    if (mode != SELECTED_CAR_LIST_MODE) {
            List<NameValuePair> params = new ArrayList<>(1);
            params.add(new BasicNameValuePair("filter", searchtext.getText().toString()));
            myAdapter.setSelecteditem(-1);
            if (ConnectionDetector.isConnectingToInternet(activity)) {
                new getList().execute(params);
                MultiTool.hideKeyboard((Activity) activity);
            } else {
                Toast.makeText(activity, getResources().getString(R.string.interneterror), Toast.LENGTH_LONG).show();
            }
        } else {
            if (searchtext.getText().length()==0) {
                list.clear();
                list.addAll(carDao.getAllCar());
                refreshList();
            } else {
                list.clear();
                list.addAll(carDao.getAllCarByText(searchtext.getText().toString()));
                refreshList();
            }
        }
	}

    public void setCarSelectionChangeListener(final CarSelectionChangeListener carSelectionChangeListener) {
        this.carSelectionChangeListener = carSelectionChangeListener;
    }

    public void showKeyboard(){
		try {
			InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Toggles the soft keyboard with SHOW_FORCED; failures are printed as in hideKeyboard.
			mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests GetVehiclesByFilter with the given filter; a progress dialog covers the request and
	 * is dismissed before parsing.
	 */
	@SuppressLint("StaticFieldLeak")
	private class getList extends AsyncTask<List<NameValuePair>, Boolean, String> {
		private MyDialog progress;

		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			String result = HttpRequests.getData(activity, myapp.link + "/Mobile/GetVehiclesByFilter?", params[0]);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progress.isShowing())
				progress.dismiss();
			try {
				if (activity != null) {
					jsonParser(result, false);
				}
                // The status request is chained only when the parse left rows to look up.
                if (list.size() > 0) {
                    new getVehicleStatuses().execute();
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			progress = new MyDialog(getContext());
			progress.show();
		}

	}

	/**
	 * Reads list on the background thread to build the id list, then merges the returned statuses
	 * into those Car objects on the main thread.
	 */
	private class getVehicleStatuses extends AsyncTask<Integer, Boolean, String> {
		MyDialog progress;

		@Override
		protected String doInBackground(Integer... params) {
            String carIds = "";
            // Joins server ids with commas and no trailing comma: ids 5, 9 and 12 give "5," then
            // "9," from the loop and "12" after it, so "5,9,12". The list must not be empty here,
            // which both callers check first.
            for (int i = 0; i < list.size() - 1; i++) {
                carIds += list.get(i).getServerId() + ",";
            }
            carIds += list.get(list.size() - 1).getServerId();

            List<NameValuePair> nvp = new ArrayList<>(1);
            nvp.add(new BasicNameValuePair("vehicleIdList", carIds));
            nvp.add(new BasicNameValuePair("includeLicenseplate", "true"));
            nvp.add(new BasicNameValuePair("includeCurrentLocation", "true"));
            nvp.add(new BasicNameValuePair("includeStatusAge", "true"));

			return HttpRequests.getData(activity, myapp.link + "/Live/GetVehicleStatusList?", nvp);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			HashMap<Integer, CarStatus> statuses = new HashMap<>();
            JSONArray array;
            try {
                // Expects a top-level array whose entries must have i, s and lp, with sl, lscm and
                // v optional; on a JSONException, statuses already put in the map are still
                // applied below.
                array = new JSONArray(result);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CarStatus status = new CarStatus();
                    int id = object.getInt("i");
                    status.statusNumber = object.getInt("s");
                    status.licensePlate = object.getString("lp");
                    if (object.has("sl")) {
                        status.shortLocation = object.getString("sl");
                    }
                    if (object.has("lscm")) {
                        status.statusAge = object.getString("lscm");
                    }
                    if (object.has("v")) {
                        status.lastData = object.getString("v");
                    }
                    statuses.put(id, status);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!statuses.isEmpty()) {
                // Only cars whose id came back are updated; in selected mode each shown car is
                // then written back to the store so the stored copies carry the latest status.
                for (Car car: list) {
                    if (statuses.containsKey(car.getServerId())) {
                        car.setStatus(statuses.get(car.getServerId()).statusNumber);
                        car.setNumber(statuses.get(car.getServerId()).licensePlate);
                        car.shortLocation = statuses.get(car.getServerId()).shortLocation;
                        car.statusAge = statuses.get(car.getServerId()).statusAge;
                        car.lastData = statuses.get(car.getServerId()).lastData;
                    }
                    if (mode == SELECTED_CAR_LIST_MODE) {
                        carDao.updateCar(car);
                    }
                }
            }
			// Runs even when parsing failed, so the dialog is always dismissed and the list
			// redrawn.
			refreshList();
			if (progress.isShowing())
				progress.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = new MyDialog(activity);
			progress.show();
		}
	}

}
