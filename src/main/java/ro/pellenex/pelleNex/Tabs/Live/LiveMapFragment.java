/*
 * Shows the user's vehicles live on an osmdroid map, with optional POI polygons and the device's
 * own position. When the view is created, cars are loaded from carDao and, if any exist, the map
 * is set up and refreshLive starts a chain of tasks. getVehicleStatuses stores fresh statuses and
 * then calls drawRoute, which runs getLiveData; jsonParser turns the reply into Road objects and
 * posts them to the view model, whose observer calls drawRoads2 to redraw routes and clustered
 * markers. geoPoints is the shared set of points that setMapZoom fits the view to; both the routes
 * and the own-location marker feed it.
 */
package ro.pellenex.pelleNex.Tabs.Live;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.clustering.MarkerClusterer;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.Database.DAO.CarDao;
import ro.pellenex.pelleNex.Database.DAO.POI_DAO;
import ro.pellenex.pelleNex.Database.DAO.POI_DescriptionDAO;
import ro.pellenex.pelleNex.Database.Types.POI;
import ro.pellenex.pelleNex.Database.Types.POI_Description;
import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.ConnectionDetector;
import ro.pellenex.pelleNex.Tools.Constants;
import ro.pellenex.pelleNex.Tools.CustomInfoWindow;
import ro.pellenex.pelleNex.Tools.CustomMapOverlayManager;
import ro.pellenex.pelleNex.Tools.CustomPolygon;
import ro.pellenex.pelleNex.Tools.EcoLog;
import ro.pellenex.pelleNex.Tools.GPSTracker;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.Tools.Measurement;
import ro.pellenex.pelleNex.Tools.MultiTool;
import ro.pellenex.pelleNex.Tools.UnitTools;
import ro.pellenex.pelleNex.Tools.VehicleMarker;
import ro.pellenex.pelleNex.Tools.ViewModel.EcoViewModelFactory;
import ro.pellenex.pelleNex.Tools.ViewModel.LiveMapViewModel;
import ro.pellenex.pelleNex.types.Car;
import ro.pellenex.pelleNex.types.Coordinate;
import ro.pellenex.pelleNex.types.MeasurementInfo;
import ro.pellenex.pelleNex.types.MeasurementType;
import ro.pellenex.pelleNex.types.Road;

public class LiveMapFragment extends Fragment{

	private static final String TAG = "LiveMapFragment";
	/**
	 * Holds observableRoads; jsonParser posts to it and the observer set in onViewCreated redraws
	 * the map from it.
	 */
	private LiveMapViewModel liveMapViewModel;
	/**
	 * Set in onAttach, which runs before onViewCreated, so view setup and the tasks can use it for
	 * DAOs, dialogs and resources.
	 */
	private Context context;

	//MAP
	private MapView mapView;
	/**
	 * Car list reloaded from carDao by onViewCreated, reload and drawRoute; drawRoute builds its
	 * id list from it.
	 */
	private ArrayList<Car> cars;
	/**
	 * Created afresh each time the own position is turned on or the fragment resumes with it on;
	 * onPause stops it.
	 */
	private GPSTracker gps;
	/**
	 * Red one-point path drawn at the own position; updateMyLocation replaces it on every position
	 * update.
	 */
	private PathOverlay myPath;

	/**
	 * Every point the view should fit: route points plus the own position. drawRoads2 rebuilds it,
	 * and updateMyLocation adds to it and removes from it.
	 */
	private ArrayList<GeoPoint> geoPoints;
	private ArrayList<Marker> markers;
	private ArrayList<Polyline> routePolylines;
	private ArrayList<Road> roads;

	/**
	 * Cache of polygons built so far, matched to POIs by serverId so each POI is built once;
	 * removePolygons only takes them off the map, the list keeps them.
	 */
	private ArrayList<CustomPolygon> poi_poligons;
	/**
	 * True while POIs are shown; the throttled map listener reloads POIs only while it is set.
	 */
	private boolean poi_active = false;
	/**
	 * Own-position marker, null while the own position is hidden; drawRoads2 puts it back after
	 * clearing the overlays.
	 */
	private Marker myLocationMarker;

	/**
	 * Recreated by each drawRoads2 call; addMarker puts the vehicle markers into it rather than
	 * straight into the overlays.
	 */
	private MarkerClusterer markerClusterer;

	//COORDINATOR
	private CoordinatorLayout coordinatorLayout;
	private Snackbar snackbar;

	/**
	 * Padded bounds written by each setMapZoom call; they are recomputed from scratch every time,
	 * so no earlier value carries over.
	 */
	private double minLat=0, minLong=0,maxLat=0,maxLong=0;
	/**
	 * Own-position toggle state; the position button switches on it and onResume restarts GPS when
	 * it is set.
	 */
	private boolean mylocation_shown = false;
	/**
	 * setMapZoom still computes the bounds when this is false but does not move the map.
	 */
	private boolean zoomToBoundingBox = true;

	private MyApplication myApplication;

	private CarDao carDao;

	//LAYOUT
	private FloatingActionMenu floatingActionMenu;
	private FloatingActionButton poiButton, positionButton;
	private RelativeLayout emptyContent, content;
	private ProgressBar mapProgress;

	/**
	 * Wraps the listener in osmdroid's DelayedMapListener with a 500 ms delay, so POIs reload once
	 * after scrolling or zooming settles rather than on every event; lockMap removes it while a
	 * load runs.
	 */
	private DelayedMapListener mapListener = new DelayedMapListener(new MapListener() {
		@Override
		public boolean onScroll(ScrollEvent event) {
			if(poi_active) {
					refreshPOIs();
			}
			return true;
		}

		@Override
		public boolean onZoom(ZoomEvent event) {
			if(poi_active) {
					refreshPOIs();
			}
			return true;
		}
	}, 500);


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_live_map, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// Views are looked up through getView(), which is the inflated layout from onCreateView by
		// this point.
		super.onViewCreated(view, savedInstanceState);

		mapView = getView().findViewById(R.id.map);
		coordinatorLayout = getView().findViewById(R.id.coordinatorlayout);
		floatingActionMenu = getView().findViewById(R.id.menu);
		poiButton = getView().findViewById(R.id.fab_poi);
		positionButton = getView().findViewById(R.id.fab_my_position);
		content = getView().findViewById(R.id.content);
		mapProgress = getView().findViewById(R.id.mapprogress);
		emptyContent = getView().findViewById(R.id.empty_content);

		cars = new ArrayList<>();
		// context comes from onAttach; the DAO's car list decides whether the map or the empty
		// screen is shown.
		carDao = CarDao.initializeInstance(context);
		cars.addAll(carDao.getAllCar());
		geoPoints = new ArrayList<>();
		markers = new ArrayList<>();
		roads = new ArrayList<>();
		poi_poligons = new ArrayList<>();
		myApplication = (MyApplication) context.getApplicationContext();

		if(cars.size() > 0) {
			emptyContent.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
			// The finally block makes refreshLive run even if map setup throws, although that
			// exception still propagates afterwards.
			try {
				initializeMap();
			} finally {
				refreshLive();
			}
		}else{
			getView().findViewById(R.id.no_vehicle_selected_view).setVisibility(View.VISIBLE);
			emptyContent.setVisibility(View.VISIBLE);
			content.setVisibility(View.GONE);
		}

		poiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Showing POIs loads them for the current view before the flag is set; hiding them
				// only detaches the cached polygons from the map.
				if(!poi_active) {
					refreshPOIs();
					poiButton.setImageResource(R.drawable.ic_hide_poi);
					poiButton.setLabelText(getString(R.string.hide_poi));
					poi_active = true;
				}else{
					poi_active = false;
					poiButton.setImageResource(R.drawable.ic_show_poi);
					poiButton.setLabelText(getString(R.string.show_poi));
					removePolygons();
				}
				floatingActionMenu.close(false);
			}
		});
		positionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				floatingActionMenu.close(false);
				// Turning the own position on needs the fine-location permission and an available
				// location; otherwise the tracker shows its permission or settings prompt and the
				// button state is reset.
				if(!mylocation_shown) {
					gps = new GPSTracker(context, handler);
					if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
							== PackageManager.PERMISSION_GRANTED) {
						if (gps.canGetLocation()) {
							createSnackBar();
							mylocation_shown = true;
							positionButton.setImageResource(R.drawable.ic_location_off);
							positionButton.setLabelText(getString(R.string.hide_my_position));
							double latitude = gps.getLatitude();
							double longitude = gps.getLongitude();
							// A 0,0 reading is treated as no fix yet, and nothing is drawn; later
							// fixes arrive through the handler with arg1 11.
							if (latitude != 0 || longitude != 0) {
								GeoPoint gp = new GeoPoint(latitude, longitude);
								updateMyLocation(gp, R.drawable.ic_location, true);
								setMapZoom(geoPoints);
							}
						} else {
							gps.showSettingsAlert();
							mylocation_shown = false;
							positionButton.setImageResource(R.drawable.ic_location_on);
							positionButton.setLabelText(getString(R.string.my_position));
						}
					} else {
						gps.showPermissionAlert();
					}
				}else{
					mylocation_shown = false;
					positionButton.setImageResource(R.drawable.ic_location_on);
					positionButton.setLabelText(getString(R.string.my_position));
					// This drops the own location from geoPoints, where it was added when it was
					// shown. It only happens if an own marker was drawn.
					if (myLocationMarker != null) {
						geoPoints.remove(myLocationMarker.getPosition());
					}
					// Only removes the marker and path overlays; the earlier geoPoints removal is
					// what lets setMapZoom refit without the old own position.
					updateMyLocation(null, R.drawable.ic_location, false);
					setMapZoom(geoPoints);
					if(gps != null){
						gps.stopUsingGPS();
					}
					if(snackbar != null)
						snackbar.dismiss();
				}
			}
		});

		// The factory builds the view model; being scoped to this fragment, it survives view
		// recreation while the fragment lives.
		liveMapViewModel = ViewModelProviders.of(this, new EcoViewModelFactory()).get(LiveMapViewModel.class);

		// Ignores null values; any non-null road list fully redraws the map in drawRoads2.
		final Observer<ArrayList<Road>> roadObserver = new Observer<ArrayList<Road>>() {
			@Override
			public void onChanged(@Nullable ArrayList<Road> newRoads) {
				if(newRoads != null){
					drawRoads2(newRoads);
				}
			}
		};

		// Bound to the view lifecycle owner, so no redraw is delivered after the view is
		// destroyed, when mapView would be stale.
		liveMapViewModel.observableRoads.observe(getViewLifecycleOwner(), roadObserver);

	}

	/**
	 * The no-argument Handler delivers messages on the thread that created the fragment;
	 * GPSTracker is given it and posts location events through it.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler(){

		public void handleMessage(Message msg){
			// arg1 11 redraws the own position from the tracker's current reading and refits the
			// view; arg1 13 only dismisses the snackbar opened when the own position was turned
			// on.
			switch (msg.arg1){
				case 11:
					GeoPoint gp = new GeoPoint( gps.getLatitude(), gps.getLongitude());
					Log.d(TAG, "LocationChanged " + gps.getLatitude() + " " + gps.getLongitude());
					updateMyLocation(gp, R.drawable.ic_location, true);
					setMapZoom(geoPoints);
					setMapZoom(geoPoints);
					break;
				case 13:
					if(snackbar != null)
						snackbar.dismiss();
					break;
			}
		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
			this.context = context;
	}

	@Override
	public void onDetach() {
		// mapView is only set once the view has been created, so a fragment detached before that
		// skips map cleanup.
		if(mapView != null) {
			mapView.destroyDrawingCache();
			mapView.onDetach();
		}
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with onPause: GPS stops when the fragment pauses and a new tracker starts on
		// resume if the own position is still on.
		if (mylocation_shown) {
			gps = new GPSTracker(context, handler);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (gps != null) {
			gps.stopUsingGPS();
		}
	}

	/**
	 * Entry point of the refresh chain; without a connection only a toast is shown and the map
	 * keeps its last routes.
	 */
	public void refreshLive(){
		if (ConnectionDetector.isConnectingToInternet(context)) {
			// Get Live data
			new getVehicleStatuses().execute();
		} else
			Toast.makeText(context, R.string.interneterror, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Re-reads the cars and refreshes; open info windows are closed first because the markers they
	 * belong to are about to be replaced.
	 */
	public void reload(){
		if(mapView != null){
			InfoWindow.closeAllInfoWindowsOn(mapView);
		}
		cars.clear();
		cars.addAll(carDao.getAllCar());
		if(cars.size() > 0) {
			emptyContent.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
			refreshLive();
		}else{
			getView().findViewById(R.id.no_vehicle_selected_view).setVisibility(View.VISIBLE);
			emptyContent.setVisibility(View.VISIBLE);
			content.setVisibility(View.GONE);
		}
	}

	/**
	 * Fits the view to the points plus a margin: 0.005 degrees plus 20 percent of the span on each
	 * side. With latitudes 46.0 and 46.1 and longitudes 24.0 and 24.2, latSize is 0.005 + 0.1 *
	 * 0.2 = 0.025 and longSize is 0.005 + 0.2 * 0.2 = 0.045, giving latitudes 45.975 to 46.125 and
	 * longitudes 23.955 to 24.245. A single point gets a 0.01-degree box. An empty list changes
	 * nothing.
	 */
	public void setMapZoom(ArrayList<GeoPoint> geopoints){
		if(geopoints.size()>0){
			minLat = geopoints.get(0).getLatitude();
			maxLat = geopoints.get(0).getLatitude();
			minLong = geopoints.get(0).getLongitude();
			maxLong = geopoints.get(0).getLongitude();
			for(GeoPoint gp:geopoints){
				if(gp.getLatitude()<minLat){
					minLat = gp.getLatitude();
				}
				if(gp.getLatitude()>maxLat){
					maxLat = gp.getLatitude();
				}
				if(gp.getLongitude()<minLong){
					minLong = gp.getLongitude();
				}
				if(gp.getLongitude()>maxLong){
					maxLong = gp.getLongitude();
				}
			}
			double latSize = 0.005;
			double longSize = 0.005;
			latSize += (maxLat - minLat) * 0.2;
			longSize += (maxLong - minLong) * 0.2;
			minLat = minLat - latSize;
			maxLat = maxLat + latSize;
			minLong = minLong - longSize;
			maxLong = maxLong + longSize;
			if(zoomToBoundingBox){
				// BoundingBox takes north, east, south, west in that order, hence max, max, min,
				// min; false asks for an unanimated zoom.
				BoundingBox bb = new BoundingBox(maxLat, maxLong, minLat, minLong);
				mapView.zoomToBoundingBox(bb, false);
			}
		}
	}

	/**
	 * First step of the refresh chain: fetches the current status of every car, saves it through
	 * carDao and then calls drawRoute on the UI thread.
	 */
	private class getVehicleStatuses extends AsyncTask<Integer, Boolean, String> {
		MyDialog progressDialog;
		ArrayList<Car> cars;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new MyDialog(context);
			progressDialog.show();
			cars = new ArrayList<>();
			// Reads its own copy of the cars on the UI thread before the background step, so the
			// background step never reads the fragment's cars field.
			cars.addAll(carDao.getAllCar());
		}

		@Override
		protected String doInBackground(Integer... integers) {
			String idList = "";

			// Joins the server ids with commas, with the last one added after the loop: ids 5, 7,
			// 9 give "5,7,9". This needs at least one car, because with none the cars.size() - 1
			// index is -1.
			for (int i = 0; i < cars.size() - 1; i++) {
				Car car = cars.get(i);
				idList = idList + car.getServerId() + ",";
			}
			idList += cars.get(cars.size() - 1).getServerId();

			List<NameValuePair> params = new ArrayList<NameValuePair>(1);
			params.add(new BasicNameValuePair("vehicleIdList", idList));
			String data = HttpRequests.getData(context, myApplication.link + "/Live/GetVehicleStatusList?", params);
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Expects an array of objects with "i" as the car's server id and "s" as its status;
			// if parsing fails the map stays empty and no car is updated.
			Map<Integer, Integer> caridStatusMap = new HashMap<>();
			try {
				JSONArray array = new JSONArray(result);
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					int keyId = o.getInt("i");
					int o1 = o.getInt("s");
					caridStatusMap.put(keyId, o1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (!caridStatusMap.isEmpty()) {
				// Only cars that have an entry get a new status, but every car is written back
				// through updateCar while the map has any entry.
				for (Car car : cars) {
					if (caridStatusMap.containsKey(car.getServerId()))
						car.setStatus(caridStatusMap.get(car.getServerId()));
					carDao.updateCar(car);
				}
			}
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			// Runs whether or not statuses were received, so routes are still fetched.
			drawRoute();
		}
	}

	/**
	 * Requests recent positions for all cars (forThisManyMinutes is 10, and future measurements
	 * are excluded). Here the ids are separated by ", ", so 5, 7, 9 give "5, 7, 9".
	 */
	private void drawRoute(){
		if(ConnectionDetector.isConnectingToInternet(context)) {
			cars.clear();
			cars.addAll(carDao.getAllCar());
			String idList = "";
			for(int i = 0 ; i < cars.size() - 1;i++){
				Car car = cars.get(i);
				idList = idList + car.getServerId() + ", ";
			}
			idList += cars.get(cars.size() - 1).getServerId();
			List<NameValuePair> params = new ArrayList<NameValuePair>(1);
			params.add(new BasicNameValuePair("vehicleId",""+idList));
			params.add(new BasicNameValuePair("forThisManyMinutes","10"));
			params.add(new BasicNameValuePair("noFutureMeasurements", "true"));
			new getLiveData().execute(params);
		}else
			Toast.makeText(context, R.string.interneterror, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs the live-data request off the UI thread; jsonParser then runs on the UI thread in
	 * onPostExecute.
	 */
	private class getLiveData extends AsyncTask<List<NameValuePair>, Boolean, String> {
		MyDialog progressDialog;
		@Override
		protected void onPreExecute() {
			progressDialog = new MyDialog(context);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			String data = HttpRequests.getData(context, myApplication.link + "/Live/GetLiveData?", params[0]);
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// On a JSON error nothing is posted, so the map keeps its previous roads.
			try {
				jsonParser(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds one Road per vehicle entry that has both cLat and cLon; entries without them are
	 * skipped. Only the first element of TH_ is read for the track points, and each point is
	 * stored both as a plain position and as a Measurement keyed by its Id.
	 */
	private void jsonParser(String res) throws JSONException {
		JSONArray jarray = new JSONArray(res);
		roads.clear();
		for(int i = 0; i < jarray.length(); i++) {
			JSONObject car_obj =(JSONObject) jarray.get(i);
			Road road = new Road();
			LatLng carposition = new LatLng(0, 0);
			if (car_obj.has("cLat") && car_obj.has("cLon")) {
				road.setCarposition(new LatLng(car_obj.getDouble("cLat"), car_obj.getDouble("cLon")));
				// A missing mId falls back to "0", which the marker later sends as the measurement
				// id.
				road.setMeasurementId((car_obj.has("mId")) ? car_obj.getString("mId"):"0");
				road.setSpeed(car_obj.getDouble("cs"));
				JSONArray th_array = car_obj.getJSONArray("TH_");
				JSONObject th_obj = (JSONObject) th_array.get(0);
				JSONArray points = th_obj.getJSONArray("Points");
				int pointsCount = points.length();
				for (int j = 0; j < pointsCount; j++) {
					JSONObject jsonObj = points.getJSONObject(j);
					LatLng position = new LatLng(jsonObj.getDouble("Latitude"), jsonObj.getDouble("Longitude"));
					long id = jsonObj.getLong("Id");
					road.addAnalysisPosition(new Measurement(id, position));
					road.addPosition(position);
				}

				JSONObject v_obj = car_obj.getJSONObject("V_");
				String carimage = v_obj.getString("C");
				if(v_obj.has("s"))
					road.setStatus(v_obj.getInt("s"));
				road.setLicensePlate(v_obj.getString("Lp"));
				road.setCarImage(carimage);
				road.setVehicleId(v_obj.getInt("Id"));
				if (car_obj.has("cb"))
					road.setCarBearing(car_obj.getInt("cb"));
				else
					road.setCarBearing(0);

				// The status read from V_ above is overwritten by the one stored in carDao, which
				// getVehicleStatuses has just updated; this requires a local car for every vehicle
				// id returned.
				road.setStatus(carDao.getCar(road.getVehicleId()).getStatus());
				roads.add(road);
			}
		}
		// Posts the roads field itself, so drawRoads2 receives the same list object that the next
		// parse clears and refills.
		liveMapViewModel.observableRoads.postValue(roads);
	}

	/**
	 * The marker carries the vehicle and measurement ids so its tap can fetch details; it goes
	 * into markerClusterer, which drawRoads2 adds to the overlays after all roads are drawn.
	 */
	public void addMarker(GeoPoint geopoint, int icon, final Road road){
		VehicleMarker marker = new VehicleMarker(mapView);
		marker.setMeasurementId(road.getMeasurementId());
		marker.setVehicleId(road.getVehicleId());
		marker.setPosition(geopoint);
		marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
		// The icon is built from the bearing, the status and the plate as well as the drawable, so
		// it reflects the road's direction and status.
		marker.setIcon(MultiTool.getMarker(context, icon, road.getCarBearing(), road.getStatus(), road.getLicensePlate()));
		marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker, MapView mapView) {
				if (ConnectionDetector.isConnectingToInternet(context)) {
					getAvailableDataSeries getAvailableDataSeries = new getAvailableDataSeries();
					VehicleMarker vehicleMarker = ((VehicleMarker) marker);
					// Passes four strings in a fixed order: vehicle id, measurement id, plate,
					// speed. getAvailableDataSeries reads them by index as params[0] to params[3].
					getAvailableDataSeries.execute(""+vehicleMarker.getVehicleId(), ""+vehicleMarker.getMeasurementId(), road.getLicensePlate(), ""+road.getSpeed());
				} else
					Toast.makeText(context, R.string.interneterror, Toast.LENGTH_SHORT).show();
				// Returning false leaves the tap unconsumed for the map's other handlers.
				return false;
			}
		});
		markerClusterer.add(marker);
	}

	/**
	 * Two requests in sequence: first the data series the vehicle may show, then one measurement
	 * limited to those series. The result is a MeasurementInfo for carDialog, or null on a JSON
	 * error, in which case no dialog opens.
	 */
	private class getAvailableDataSeries extends AsyncTask<String,Boolean,MeasurementInfo> {
		MyDialog progressDialog;
		@Override
		protected void onPreExecute() {
			progressDialog = new MyDialog(context);
			progressDialog.show();
		}
		@Override
		protected MeasurementInfo doInBackground(String... params) {
			List<NameValuePair> nvp = new ArrayList<NameValuePair>(1);
			nvp.add(new BasicNameValuePair("vehicleId",""+params[0]));
			nvp.add(new BasicNameValuePair("allowedSeriesKey","MapSeriesRights"));
			String data = HttpRequests.getData(context, myApplication.link + "/Analysis/GetAvailableDataSeries?", nvp);
			try {
				ArrayList<MeasurementType> list = jsonParserAvailableDataSeries(data);
				// ORs the type values into one bit mask for requestedMeasurementType: types with
				// values 1, 4 and 16 give 21.
				long flag = 0;
				for(MeasurementType mt: list){
					flag = flag | mt.value;
				}
				MeasurementInfo measurement = new MeasurementInfo();
				nvp = new ArrayList<NameValuePair>(1);
				nvp.add(new BasicNameValuePair("id",""+params[1]));
				nvp.add(new BasicNameValuePair("requestedMeasurementType",flag+""));
				nvp.add(new BasicNameValuePair("resolveLocation","true"));
				nvp.add(new BasicNameValuePair("vehicleId",""+params[0]));
				data = HttpRequests.getData(context, myApplication.link + "/Home/GetMeasurement?", nvp);
				JSONObject measurementJson = new JSONObject(data);
				// A series missing from the reply, or null in it, is marked with -999999.00;
				// carDialog skips rows holding that marker.
				for(MeasurementType mt: list){
					if(measurementJson.has(mt.code ) && !measurementJson.isNull(mt.code)){
						mt.setNumeric_value(measurementJson.getDouble(mt.code));
					}
					else
						mt.setNumeric_value(-999999.00);
				}
				if(measurementJson.has("l")) {
					measurement.location = measurementJson.getString("l");
				}
				if(measurementJson.has("d")) {
					measurement.date = measurementJson.getString("d");
				}
				// Latitude and longitude are only taken when both are present; otherwise the
				// MeasurementInfo keeps its defaults.
				if(measurementJson.has("lat") && measurementJson.has("lon")){
					measurement.latitude = measurementJson.getDouble("lat");
					measurement.longitude = measurementJson.getDouble("lon");
				}

				measurement.data = list;
				measurement.licensePlate = params[2];
				measurement.speed = params[3];
				return measurement;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(MeasurementInfo result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if(result != null){
				carDialog(result);
			}
		}
	}

	/**
	 * Maps each entry's Value to a known MeasurementType, dropping unknown values and the types
	 * with codes "i" and "s". The objects come from Constants.measurementTypes itself, so the
	 * title set here and the value set later are written onto those shared instances.
	 */
	private ArrayList<MeasurementType> jsonParserAvailableDataSeries(String res) throws JSONException {
		ArrayList<MeasurementType> list = new ArrayList<>();
		JSONArray jarray = new JSONArray(res);
		for(int i = 0;i < jarray.length(); i++) {
			JSONObject car_obj =jarray.getJSONObject(i);
			String title = car_obj.getString("MeasurementTitle");
			long id = car_obj.getLong("Value");
			MeasurementType mt = Constants.measurementTypes.get(id);
			if(mt != null && !mt.code.equals("i") && !mt.code.equals("s")){
				mt.text = title;
				list.add(mt);
			}
		}
		return list;
	}

	/**
	 * Fills the car detail layout with the plate, date and location, then fixed rows for latitude,
	 * longitude and speed, then one row per series that has a value.
	 */
	public void carDialog(MeasurementInfo measurement){

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.car_detail_dialog, null);

		MyTextView title = linearLayout.findViewById(R.id.title);
		title.setText(measurement.licensePlate);

		LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout tableLayout = linearLayout.findViewById(R.id.table);
		MyTextView date = linearLayout.findViewById(R.id.date_text);
		date.setText(measurement.date);
		linearLayout.findViewById(R.id.date_text).setVisibility(View.VISIBLE);
		MyTextView location = linearLayout.findViewById(R.id.nametext);
		location.setText(measurement.location);

		LinearLayout linearLayout1 = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.car_detail_row, null);
		TextView textView1 = linearLayout1.findViewById(R.id.text1);
		TextView textView2 = linearLayout1.findViewById(R.id.text2);
		textView1.setText(context.getString(R.string.latitude));
		textView2.setText(""+measurement.latitude);
		tableLayout.addView(linearLayout1);

		LinearLayout linearLayout2 = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.car_detail_row, null);
		TextView textView3 = linearLayout2.findViewById(R.id.text1);
		TextView textView4  = linearLayout2.findViewById(R.id.text2);
		textView3.setText(context.getString(R.string.longitude));
		textView4.setText(""+measurement.longitude);
		tableLayout.addView(linearLayout2);

		LinearLayout linearLayout3 = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.car_detail_row, null);
		TextView textView5 = linearLayout3.findViewById(R.id.text1);
		TextView textView6 = linearLayout3.findViewById(R.id.text2);
		textView5.setText(context.getString(R.string.speed));
		textView6.setText(""+measurement.speed+" "+ UnitTools.getSpeedUnit());
		tableLayout.addView(linearLayout3);

		for(MeasurementType mt: measurement.data){
			if(mt.getNumeric_value() != -999999.00){
				LinearLayout l = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.car_detail_row, null);
				TextView t1 = l.findViewById(R.id.text1);
				TextView t2 = l.findViewById(R.id.text2);
				t1.setText(mt.text);
				// One decimal in the default locale: 12.345 shows as "12.3" followed by the unit.
				t2.setText(String.format("%.1f", mt.getNumeric_value()) + " " + mt.unit);
				tableLayout.addView(l);
			}
		}
		alertDialogBuilder.setView(linearLayout);
		alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		// Not cancelable, so only the OK button, whose listener does nothing but lets the dialog
		// close, dismisses it.
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * A POI is shown only when its height relative to the visible latitude span, and its width
	 * relative to the visible longitude span, both exceed Constants.POI_MAX_PERCENT and neither
	 * exceeds 1. Shapes that are too small to see, or larger than the view, stay hidden.
	 */
	private boolean canShowPOI(POI poi){

		return !(poi.getHeight()/getMapSizes()[0] <= Constants.POI_MAX_PERCENT
		|| poi.getWidth()/getMapSizes()[1] <= Constants.POI_MAX_PERCENT)
		&& !(poi.getHeight()/getMapSizes()[0] > 1
		|| poi.getWidth()/getMapSizes()[1] > 1);
	}

	/**
	 * The snackbar is indefinite, so it stays until the handler gets arg1 13 or the own position
	 * is turned off.
	 */
	private void createSnackBar(){
		snackbar = Snackbar.make(coordinatorLayout, "", Snackbar.LENGTH_LONG);
		Snackbar.SnackbarLayout snackbarView = (Snackbar.SnackbarLayout) snackbar.getView();
		snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customSnackView = layoutInflater.inflate(R.layout.no_gps_snackbar, null);
		//add the custom snack bar layout to snackbar layout
		snackbarView.addView(customSnackView);
		snackbar.show();
	}

	/**
	 * With visible true, the single marker object is reused: its old overlay, path and geoPoints
	 * entry are removed before the new position is added, so geoPoints holds at most one own
	 * position. With visible false, the overlays are removed and the marker is set to null;
	 * callers drop its position from geoPoints before calling.
	 */
	public void updateMyLocation(GeoPoint gp, int iconId, boolean visible){
		if(visible) {
			if (myLocationMarker != null) {
				mapView.getOverlays().remove(myLocationMarker);
				mapView.getOverlays().remove(myPath);
				// If a marker already exists, its previous own position, appended below, is removed
				// from geoPoints. This keeps one own-location point in the zoom set.
				geoPoints.remove(myLocationMarker.getPosition());
			} else {
				myLocationMarker = new Marker(mapView);
			}
			myLocationMarker.setPosition(gp);
			myLocationMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
			myLocationMarker.setIcon(getResources().getDrawable(iconId));
			myLocationMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker, MapView mapView) {
					// Tapping the own marker fits the view to that one point, which setMapZoom
					// pads to a 0.01-degree box.
					ArrayList<GeoPoint> t = new ArrayList<>();
					t.add(gp);
					setMapZoom(t);
					return false;
				}
			});
			mapView.getOverlays().add(myLocationMarker);
			myPath = new PathOverlay(Color.RED, context);
			myPath.addPoint(gp);
			Paint pathPaint = myPath.getPaint();
			pathPaint.setStrokeWidth(3);
			pathPaint.setShadowLayer(5.0f, 0.0f, 0.0f, Color.BLACK);
			mapView.getOverlays().add(myPath);
			mapView.invalidate();
			geoPoints.add(gp);
		}else{
			mapView.getOverlays().remove(myLocationMarker);
			mapView.getOverlays().remove(myPath);
			mapView.invalidate();
			myLocationMarker = null;
		}
	}

	/**
	 * The map is locked until drawPolygonAsync finishes, so moving it cannot start an overlapping
	 * load.
	 */
	private void refreshPOIs(){
		mapProgress.setVisibility(View.VISIBLE);
		lockMap(true);
		new drawPolygonAsync().execute();
	}

	/**
	 * Loads the POIs inside the current view from the local database and builds polygons for those
	 * not yet cached. onPostExecute then puts every cached polygon on the map and unlocks it.
	 */
	private class drawPolygonAsync extends AsyncTask<ArrayList<POI>, Integer, Boolean> {

		POI_DAO poiDao;
		ArrayList<POI> newPois;
		ArrayList<POI> dbPois;
		BoundingBox boundingBox;

		@Override
		protected void onPreExecute() {
			poiDao = POI_DAO.initializeInstance(context);
			newPois = new ArrayList<>();
			dbPois = new ArrayList<>();
			// The bounding box is read in onPreExecute, on the UI thread, and the background step
			// uses this copy.
			boundingBox = mapView.getProjection().getBoundingBox();
		}

		@Override
		protected Boolean doInBackground(ArrayList<POI>... params) {

			GeoPoint northWest = new GeoPoint(boundingBox.getLatNorth(), boundingBox.getLonWest());
			GeoPoint southEast = new GeoPoint(boundingBox.getLatSouth(), boundingBox.getLonEast());

			EcoLog.d(TAG,"getting POI-s from database");
			dbPois.addAll(poiDao.getAllPOI_by_BoundingBox(new Coordinate(northWest.getLatitude(), northWest.getLongitude())
					, new Coordinate(southEast.getLatitude(), southEast.getLongitude())));
			EcoLog.d(TAG,"finished getting POI-s from database " + dbPois.size());

			// A POI is new when no cached polygon has the same serverId; this keeps repeated
			// scrolls from stacking duplicate polygons.
			for(POI poi : dbPois){
				boolean found = false;
				for(CustomPolygon p : poi_poligons){
					if(p.poi.serverId == poi.serverId)
						found = true;
				}
				if(!found) {
					newPois.add(poi);
				}
			}

			POI_DescriptionDAO poiDescriptionDAO = POI_DescriptionDAO.initializeInstance(context);

			for(POI poi: newPois){

				CustomPolygon poily = new CustomPolygon(mapView);
				poily.poi = poi;
				ArrayList<GeoPoint> geoPointList = new ArrayList<>();
				poily.setFillColor(Color.parseColor(poi.poiStatusColor));
				poily.setStrokeColor(Color.BLACK);
				poily.setStrokeWidth(2);
				// Circle POIs are built from the centre and radius; any other type takes its
				// outline, in stored order, from the POI descriptions for its serverId.
				if(poi.type == POI.CIRCLE) {
					poily.setPoints(Polygon.pointsAsCircle(
							new GeoPoint(poi.getCoordinate().latitude, poi.getCoordinate().longitude), poi.radius));
				}else{
					ArrayList<POI_Description> poi_list = new ArrayList<>();
					poi_list.addAll(poiDescriptionDAO.getPOI_DescriptionByPOI(poi.serverId));
					for (POI_Description poi_description : poi_list) {
						GeoPoint gp = new GeoPoint(poi_description.getLatitude(), poi_description.getLongitude());
						geoPointList.add(gp);
					}
					poily.setPoints(geoPointList);
				}
				poily.setInfoWindow(new CustomInfoWindow(R.layout.info_window, mapView, poi));
				poily.setVisible(canShowPOI(poi));
				poi_poligons.add(poily);
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Removing and re-adding at index 0 places the polygons first in the overlay list, so
			// they are drawn under routes and markers, and none appears twice.
			mapView.getOverlays().removeAll(poi_poligons);
			for(CustomPolygon poily : poi_poligons){
				mapView.getOverlays().add(0,poily);
			}
			if(poi_poligons != null) {
				// Visibility and info windows are recomputed for all polygons, cached ones
				// included, because the zoom may have changed since they were built; hidden
				// polygons get no info window.
				for (CustomPolygon poily : poi_poligons) {
					poily.setVisible(canShowPOI(poily.poi));
					if(canShowPOI(poily.poi)) {
						poily.setInfoWindow(new CustomInfoWindow(R.layout.info_window, mapView, poily.poi));
					}else {
						poily.setInfoWindow(null);
					}
				}
			}
			mapView.invalidate();
			EcoLog.d(TAG,"added polygons to mapview");
			mapProgress.setVisibility(View.GONE);
			lockMap(false);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}
	}

	/**
	 * Only detaches the polygons; the cache is kept so showing POIs again reuses them.
	 */
	private void removePolygons(){
		mapView.getOverlays().removeAll(poi_poligons);
		mapView.invalidate();
	}

	/**
	 * Returns the visible spans in degrees: index 0 is the latitude span and index 1 the longitude
	 * span.
	 */
	private Double[] getMapSizes(){
		BoundingBox boundingBox = mapView.getProjection().getBoundingBox();

		GeoPoint northWest1 = new GeoPoint(boundingBox.getLatNorth(), boundingBox.getLonWest());
		GeoPoint southEast1 = new GeoPoint(boundingBox.getLatSouth(), boundingBox.getLonEast());

		Double mapSize1 = Math.abs(northWest1.getLatitude() - southEast1.getLatitude());
		Double mapSize2 = Math.abs(northWest1.getLongitude() - southEast1.getLongitude());
		return new Double[]{mapSize1,mapSize2};
	}

	/**
	 * Locking swallows every touch, removes the throttled map listener and disables the POI
	 * button; unlocking restores all three. The restored button listener also closes open info
	 * windows when POIs are hidden.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void lockMap(boolean b){
		if(b){
			if(mapView != null) {
				mapView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
				mapView.removeMapListener(mapListener);
			}
			poiButton.setOnClickListener(null);
		}else{
			mapView.setOnTouchListener(null);
			mapView.addMapListener(mapListener);
			poiButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!poi_active) {
						refreshPOIs();
						poiButton.setImageResource(R.drawable.ic_hide_poi);
						poiButton.setLabelText(getString(R.string.hide_poi));
						poi_active = true;
					}else{
						poi_active = false;
						poiButton.setImageResource(R.drawable.ic_show_poi);
						poiButton.setLabelText(getString(R.string.show_poi));
						removePolygons();
						InfoWindow.closeAllInfoWindowsOn(mapView);
					}
					floatingActionMenu.close(false);
				}
			});
		}
	}

	/**
	 * Rebuilds the map from the roads: all overlays are cleared, which also drops POI polygons and
	 * the own path until they are added again; only the own marker is put back, and its position
	 * reseeds geoPoints.
	 */
	private void drawRoads2(ArrayList<Road> roads){
		final MyDialog dialog = new MyDialog(context);
		dialog.show();
		mapView.getOverlays().clear();
		Polyline polyline = null;
		geoPoints.clear();
		markerClusterer = new RadiusMarkerClusterer(context);
		if(myLocationMarker != null){
			mapView.getOverlays().add(myLocationMarker);
			geoPoints.add(myLocationMarker.getPosition());
		}
		List<LatLng> route = new ArrayList<>();

		for(int i = 0;i<roads.size();i++) {
			ArrayList<GeoPoint> geoPointArrayList = new ArrayList<>();
			polyline = new Polyline();
			final Road road = roads.get(i);
			// Appends the current car position to the road's own list, so every road has at least
			// one point and its last point is where the car is now.
			road.getPositions().add(road.getCarposition());
			if (road.getPositions().size() > 0) {
				polyline.setColor(Color.RED);
				polyline.setGeodesic(false);
				polyline.setVisible(true);
				polyline.setWidth(5f);
				for(LatLng position: road.getPositions()) {
					geoPointArrayList.add(new GeoPoint(position.latitude, position.longitude));
				}
				polyline.setPoints(geoPointArrayList);
			}
			mapView.removeAllViews();
			if(polyline.getPoints().size() > 0){
				PathOverlay mPathOverlay = new PathOverlay(polyline.getColor(),polyline.getWidth());
				List<IGeoPoint> points = new ArrayList<>();
				for(GeoPoint gp : polyline.getPoints()) {
					points.add(new GeoPoint(gp.getLatitude(), gp.getLongitude()));
				}
				mPathOverlay.addPoints(points);
				mapView.getOverlays().add(polyline);
				// The marker drawable is named after the road's car image plus "_4"; if no
				// drawable has that name, getIdentifier returns 0 and "arrow_blue_4" is used.
				int imageName = getResources().getIdentifier(""+road.getCarImage()+"_4", "drawable", context.getPackageName());
				if (imageName == 0)
					imageName = getResources().getIdentifier("arrow_blue_4", "drawable", context.getPackageName());

				LatLng location = new LatLng(points.get(points.size() - 1).getLatitude(), points.get(points.size() - 1).getLongitude());
				addMarker(new GeoPoint(location.latitude, location.longitude), imageName, road);
			}
			geoPoints.addAll(geoPointArrayList);
			// The view is refitted after each road with the points gathered so far; the last call
			// covers every road and the own position.
			setMapZoom(geoPoints);
		}

		// The clusterer goes on top after all markers have been added, so nearby vehicles are
		// grouped when drawn.
		mapView.getOverlays().add(markerClusterer);
		mapView.invalidate();

		if (dialog.isShowing())
			dialog.dismiss();
	}

	/**
	 * Same steps as drawRoads2, but reads the roads field instead of taking a list.
	 */
	private void drawRoads(){
		final MyDialog dialog = new MyDialog(context);
		dialog.show();
		mapView.getOverlays().clear();
		Polyline polyline = null;
		geoPoints.clear();
		markerClusterer = new RadiusMarkerClusterer(context);
		if(myLocationMarker != null){
			mapView.getOverlays().add(myLocationMarker);
			geoPoints.add(myLocationMarker.getPosition());
		}
		List<LatLng> route = new ArrayList<>();

		for(int i = 0;i<roads.size();i++) {
			ArrayList<GeoPoint> geoPointArrayList = new ArrayList<>();
			polyline = new Polyline();
			final Road road = roads.get(i);
			road.getPositions().add(road.getCarposition());
			if (road.getPositions().size() > 0) {
				polyline.setColor(Color.RED);
				polyline.setGeodesic(false);
				polyline.setVisible(true);
				polyline.setWidth(5f);
				for(LatLng position: road.getPositions()) {
					geoPointArrayList.add(new GeoPoint(position.latitude, position.longitude));
				}
				polyline.setPoints(geoPointArrayList);
			}
			mapView.removeAllViews();
			if(polyline.getPoints().size() > 0){
				PathOverlay mPathOverlay = new PathOverlay(polyline.getColor(),polyline.getWidth());
				List<IGeoPoint> points = new ArrayList<>();
				for(GeoPoint gp : polyline.getPoints()) {
					points.add(new GeoPoint(gp.getLatitude(), gp.getLongitude()));
				}
				mPathOverlay.addPoints(points);
				mapView.getOverlays().add(polyline);
				int imageName = getResources().getIdentifier(""+road.getCarImage()+"_4", "drawable", context.getPackageName());
				if (imageName == 0)
					imageName = getResources().getIdentifier("arrow_blue_4", "drawable", context.getPackageName());

				LatLng location = new LatLng(points.get(points.size() - 1).getLatitude(), points.get(points.size() - 1).getLongitude());
				addMarker(new GeoPoint(location.latitude, location.longitude), imageName, road);
			}
			geoPoints.addAll(geoPointArrayList);
			setMapZoom(geoPoints);
		}

		mapView.getOverlays().add(markerClusterer);
		mapView.invalidate();

		if (dialog.isShowing())
			dialog.dismiss();
	}

	/**
	 * Uses MAPNIK tiles, pinch zoom without zoom buttons, and a fixed start centre at zoom 8, and
	 * attaches the throttled POI listener. The overlay manager is replaced by a custom one built
	 * around the existing tiles overlay.
	 */
	private void initializeMap(){
		mapView.setTileSource(TileSourceFactory.MAPNIK);
		mapView.setBuiltInZoomControls(false);
		mapView.setMultiTouchControls(true);
		GeoPoint startPoint = new GeoPoint(46.508178, 24.507334);
		mapView.getController().setCenter(startPoint);
		mapView.getController().setZoom(8);
		mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mapView.invalidate();
		mapView.addMapListener(mapListener);
		CustomMapOverlayManager customMapOverlayManager = new CustomMapOverlayManager(mapView.getOverlayManager().getTilesOverlay());
		mapView.setOverlayManager(customMapOverlayManager);
	}
}
