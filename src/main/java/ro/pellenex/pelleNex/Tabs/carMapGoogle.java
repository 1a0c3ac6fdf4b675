/*
 * Shows one selected vehicle on a Google map in one of two modes, picked by the day number stored
 * in preferences: day 0 is a live view and days 1 to 7 are a history view. onCreateView binds the
 * views and button listeners, onViewCreated builds the helpers, and initializeMap attaches a
 * SupportMapFragment whose load callback starts the data for the stored day. Each request is an
 * AsyncTask whose onPostExecute passes the JSON to a parser, which may start the next request and
 * usually ends in drawLine1 and drawRoute_2 drawing the polyline, car marker and camera bounds.
 * History results go into Cache, keyed by day number and vehicle id, and getMap reads them back
 * before asking the server again. geoPoints, road, map, tracks, refuelsArray, stopPoints and
 * poi_poligons are shared between these steps, so their order matters.
 */
package ro.pellenex.pelleNex.Tabs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.clustering.ClusterManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.Database.DAO.POI_DAO;
import ro.pellenex.pelleNex.Database.DAO.POI_DescriptionDAO;
import ro.pellenex.pelleNex.Database.Types.POI;
import ro.pellenex.pelleNex.Database.Types.POI_Description;
import ro.pellenex.pelleNex.Database.Types.Refuel;
import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.ConnectionDetector;
import ro.pellenex.pelleNex.Tools.Constants;
import ro.pellenex.pelleNex.Tools.EcoLog;
import ro.pellenex.pelleNex.Tools.GPSTracker;
import ro.pellenex.pelleNex.Tools.GoogleMap.CustomGooglePolygon;
import ro.pellenex.pelleNex.Tools.GoogleMap.StopPointRenderer;
import ro.pellenex.pelleNex.Tools.HttpReq;
import ro.pellenex.pelleNex.Tools.Interfaces.VehicleSearchListener;
import ro.pellenex.pelleNex.Tools.LogOff;
import ro.pellenex.pelleNex.Tools.Measurement;
import ro.pellenex.pelleNex.Tools.MultiTool;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.Tools.UnitTools;
import ro.pellenex.pelleNex.types.Cache.Cache;
import ro.pellenex.pelleNex.types.Cache.CacheItem;
import ro.pellenex.pelleNex.types.Coordinate;
import ro.pellenex.pelleNex.types.Road;
import ro.pellenex.pelleNex.types.Route;
import ro.pellenex.pelleNex.types.StopPoint;
import ro.pellenex.pelleNex.types.User;

/**
 * The fragment must be attached before onCreateView runs, because onAttach stores the context that
 * onCreateView uses to reach the application object and the selected vehicle.
 */
public class carMapGoogle extends Fragment {
    /**
     * Message codes that handler matches against Message.arg1, not Message.what; NO_GPS has no
     * case in handler, so a message carrying it is ignored.
     */
    public static final int LOCATION_CHANGED = 11;
    public static final int NO_GPS = 12;
    public static final int GPS_CONNECTED = 13;
    /**
     * Set from the application's selected vehicle in onCreateView and initView; -1 means no
     * vehicle is selected, and the empty layout is shown instead of the map.
     */
    private int carID = 0;
    private String TAG = "carMap";
    /**
     * Bounding values shared by getPolygonCenterPoint, setMapZoom and removePrevMarker; each of
     * these overwrites them, so they only hold meaningful values right after the method that
     * computed them.
     */
    private double minLat, minLong, maxLat, maxLong;

    private TextView position;
    private TextView date;
    private TextView datetext;
    /**
     * startdate and enddate are written only as a side effect of getDates, in the local
     * "yyyy-M-d-H-m-s" format; getRouteAn and setDataTexts read them, so getDates for the current
     * day must run first.
     */
    private String place, datestring, startdate, enddate;
    private FrameLayout mMapView;
    private GoogleMap googleMap;
    private Context context;
    private String numb;
    /**
     * History tracks parsed by jsonParserTrack; getMap and getRouteAn use it to decide whether
     * route points can be requested without reloading the list.
     */
    private ArrayList<Route> tracks;
    private Double[] refuels;
    /**
     * Null until a refuel response has been parsed; setDataTexts checks for null before summing,
     * and Cache.addTrack receives whatever value it holds at that point.
     */
    private ArrayList<Refuel> refuelsArray;
    private RelativeLayout dateLayout;

    private TextView time;
    private TextView distance;
    private TextView speed;
    /**
     * Every point the camera should fit: the drawn route plus the device-location point while it
     * is shown. removePolyline clears it, and setMapZoom computes bounds from it.
     */
    private ArrayList<LatLng> geoPoints;

    private String carimage;
    private HttpClient httpclient;
    private Preferences preferences;
    private FragmentTransaction ft;
    private MenuItem refresh;

    private final int HELP = 6;
    /**
     * Car marker placed by updateLoc; removePrevMarker removes it before each new route is drawn,
     * so only one car marker stays on the map.
     */
    private Marker startMarker;
    private Polyline routePolyline;
    private FloatingActionMenu floatingActionMenu, floatingActionMenu2;
    private FloatingActionButton poiButton, poiButton2, fabStop, navigateButton, mapButton, shareButton, positionButton;
    private RelativeLayout content, emptyContent;
    /**
     * road is built by the parsers from fresh server data, while map is restored from Cache by
     * getMap; drawRoute_2 takes the car bearing from road first and falls back to map.
     */
    private Road road;
    private Road map;
    private HttpReq httpreq;

    private TextView sum, consumption, engine, fuel, fuelsum, refuel, stoptime, pausetime;
    private LinearLayout fuellayout, fuelLayout;
    /**
     * Set by jsonParser from the live response and read by jsonParserCar to decide whether to show
     * the fuel level.
     */
    private Boolean hasfuelmeter = false;
    /**
     * Id from the live response's "mId" field; getlist resets it to an empty string before
     * parsing, so an empty value after a failed parse means no id was read.
     */
    private String measurementID = "";
    private String enginestatus;
    /**
     * Sent as requestedMeasurementType by getRouteAn.
     */
    private int measurementtype = 2048;

    private MyApplication myapp;
    private LogOff logoff;
    private Handler mHandler;

    /**
     * poi_active is switched by the POI buttons and reset when the date changes; mylocation_shown
     * tracks the device-location toggle; mapLoaded gates drawRoute, drawLine1 and setMapZoom until
     * the map has loaded its tiles.
     */
    private boolean poi_active = false, drawingBlocked = false, mylocation_shown = false, mapLoaded = false;
    /**
     * POI shapes currently on the map, each pairing a POI with its Circle or Polygon;
     * removePolygons removes every shape and empties the list.
     */
    private ArrayList<CustomGooglePolygon> poi_poligons;
    /**
     * Cold countdown built in onViewCreated; each subscribe in refreshPOIs starts its own
     * five-tick run.
     */
    private Observable poiTimer;

    /**
     * Overlay shown by lockMap(true) while POIs are being drawn.
     */
    private LinearLayout mapTouch;

    /**
     * Device-location marker; while it exists its position is also in geoPoints, and
     * updateMyLocation removes both together.
     */
    private Marker myLocationMarker;
    private ProgressBar mapProgress;
    private Button mapTypeButton;
    private CoordinatorLayout coordinatorLayout;
    private Snackbar snackbar;
    private GPSTracker gps;
    private SharedPreferences.OnSharedPreferenceChangeListener listen;
    private VehicleSearchListener vehicleSearchListener;
    /**
     * clusterManager exists only after onMapReady. stopPoints maps the last id of a track's
     * MergedTrackIds to its stop; jsonParserRoute fills in each stop's coordinate.
     */
    private ClusterManager<StopPoint> clusterManager;
    private HashMap<String, StopPoint> stopPoints;

    /**
     * Toggled by fabStop; when true, drawRoute_2 and camera moves re-render the stop clusters.
     */
    private Boolean showStopTimes = false;
    /**
     * Last drawn route point; the navigate, map and share buttons use it and show a toast while it
     * is still null.
     */
    private LatLng carposition;

    private LinearLayout description, descriptionExtended;

    private MenuItem navigateTo;

    /**
     * Handler() with no Looper binds to the Looper of the thread that constructs the fragment;
     * positionButton passes this handler to each GPSTracker it creates.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler;

    /**
     * The constructor only creates handler, since the views, context and map do not exist yet.
     */
    public carMapGoogle() {
        // receives location updates from the GPS tracker
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // The message carries no coordinates; the position is read from gps, which
                // positionButton assigns before creating the tracker that posts here.
                switch (message.arg1) {
                    // Moves the device marker to the new fix, then refits the camera so that both
                    // the route and the device stay in view.
                    case LOCATION_CHANGED:
                        LatLng currentPos = new LatLng(gps.getLatitude(), gps.getLongitude());
                        updateMyLocation(currentPos, R.drawable.ic_location, true);
                        setMapZoom(geoPoints);
                        break;
                    // Hides the indefinite no-GPS snackbar made by createSnackBar once a fix is
                    // available.
                    case GPS_CONNECTED:
                        if (snackbar != null) {
                            snackbar.dismiss();
                        }
                        break;
                }
            }
        };
    }

    /**
     * Rebuilds the cluster items from stopPoints; clearItems comes first so repeated calls do not
     * duplicate markers, and cluster() is needed for the change to be rendered.
     */
    private void addStopMarkers() {
        clusterManager.clearItems();
        for (Map.Entry<String, StopPoint> stringStopPointEntry : stopPoints.entrySet()) {
            addStopTimeMarker(stringStopPointEntry.getValue());
        }
        clusterManager.cluster();
    }

    /**
     * Adds an item without re-clustering; callers must call clusterManager.cluster() afterwards,
     * as addStopMarkers does.
     */
    public void addStopTimeMarker(StopPoint stopPoint) {
        clusterManager.addItem(stopPoint);
    }

    /**
     * Shows a POI only when its size is a noticeable but not oversized part of the visible map. h
     * and w are the POI's height and width divided by the visible latitude and longitude spans.
     */
    private boolean canShowPOI(POI poi) {
        double h = poi.getHeight() / getMapSizes()[0];
        double w = poi.getWidth() / getMapSizes()[1];

        // Both fractions must be above Constants.POI_MAX_PERCENT for the POI to count as large
        // enough.
        boolean returnvalue = !(h <= Constants.POI_MAX_PERCENT) && !(w <= Constants.POI_MAX_PERCENT);
        // A POI larger than the view in either direction is hidden: with a visible span of 0.1 and
        // a POI height of 0.2, h is 2 and the result is false whatever w is.
        if (h > 1 || w > 1) {
            returnvalue = false;
        }

        return returnvalue;
    }

    /**
     * googleMap.clear removes every marker, polyline and shape at once; startMarker,
     * routePolyline, myLocationMarker and poi_poligons are left as they are here.
     */
    private void clearMap() {
        googleMap.clear();
    }

    /**
     * Builds a snackbar with a custom layout inflated into the snackbar's own view and shows it;
     * it stays until something calls snackbar.dismiss().
     */
    private void createSnackBar() {

        snackbar = Snackbar
                .make(coordinatorLayout, "", Snackbar.LENGTH_LONG);

        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();

        // Overrides the LENGTH_LONG given to make, so the snackbar does not time out by itself.
        snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View snackView = inflater.inflate(R.layout.no_gps_snackbar, null);
        snackbarLayout.addView(snackView);
        snackbar.show();
    }

    /**
     * Offers eight choices whose index is the stored day number: 0 live, 1 today, 2 yesterday and
     * 3 to 7 older dates from getDisplayDate.
     */
    private void dateSelectorDialog() {
        // getDisplayDate(x) returns the date x - 1 days back, so entry 3 is two days ago, which
        // matches the window getDates builds for day number 3.
        final String items[] = new String[8];
        items[0] = getString(R.string.live);
        items[1] = getString(R.string.today);
        items[2] = getString(R.string.yesterday);
        for (int x = 3; x < 8; x++) {
            items[x] = getDisplayDate(x);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.selectdate));

        // Preselects the stored day number; it must lie in 0..7 to match an entry.
        builder.setSingleChoiceItems(items, preferences.getDayNumber(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int item) {
                preferences.setDayNumber(item);
                preferences.setDisplayDate(items[item]);
                // Stop clusters belong to the previous day, so they are removed before the new
                // data loads.
                clusterManager.clearItems();
                clusterManager.cluster();

                // Live mode shows the short description panel and loads live data; any other day
                // shows the extended panel and loads the track list.
                if (item == 0) {
                    description.setVisibility(View.VISIBLE);
                    descriptionExtended.setVisibility(View.GONE);
                    drawRoute();
                } else {
                    description.setVisibility(View.GONE);
                    descriptionExtended.setVisibility(View.VISIBLE);
                    getTracks(item);
                }
                updateFloatingActionMenu();
                datetext.setText(items[item]);
                // POIs are switched off and both POI buttons reset, matching removePolygons below,
                // so a later camera move does not redraw them.
                poi_active = false;
                poiButton.setImageResource(R.drawable.ic_show_poi);
                poiButton.setLabelText(getString(R.string.show_poi));
                poiButton2.setImageResource(R.drawable.ic_show_poi);
                poiButton2.setLabelText(getString(R.string.show_poi));
                removePolygons();
                dialogInterface.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Loads the POIs inside the visible map area from the local database and draws each one as a
     * circle or polygon. Everything runs on the main thread because the emitter is subscribed on
     * it, and Google Maps objects must be created there. onComplete and onError both hide the
     * progress bar and unlock the map that refreshPOIs locked.
     */
    @SuppressLint("CheckResult")
    private void drawPolygons() {
        removePolygons();

        // removePolygons above runs first, so shapes from an earlier run are gone before the new
        // set is built.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) {
                e.onNext(true);
                POI_DAO poi_dao = POI_DAO.initializeInstance(context);
                ArrayList<POI> poiArrayList = new ArrayList<>();
                ArrayList<POI> pois_temporar = new ArrayList<>();
                // The box corners are the visible region's farLeft (top-left) and nearRight
                // (bottom-right) points, passed to the DAO in that order.
                VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();
                LatLng bottomLeftLatLng = new LatLng(visibleRegion.farLeft.latitude, visibleRegion.farLeft.longitude);
                LatLng upperRightLatLng = new LatLng(visibleRegion.nearRight.latitude, visibleRegion.nearRight.longitude);

                pois_temporar.addAll(poi_dao.getAllPOI_by_BoundingBox(new Coordinate(bottomLeftLatLng.latitude, bottomLeftLatLng.longitude), new Coordinate(upperRightLatLng.latitude, upperRightLatLng.longitude)));
                boolean free = true;
                // A POI is skipped when poi_poligons already holds one with the same serverId.
                for (POI poi_temp : pois_temporar) {
                    free = true;
                    for (CustomGooglePolygon customGooglePolygon : poi_poligons) {
                        if (customGooglePolygon.poi.serverId == poi_temp.serverId) {
                            free = false;
                            break;
                        }
                    }
                    if (free) poiArrayList.add(poi_temp);
                }
                Polygon polygon = null;
                Circle circle;
                CustomGooglePolygon customGooglePolygon;
                POI_DescriptionDAO poi_descriptionDAO = POI_DescriptionDAO.initializeInstance(context);
                for (POI poi : poiArrayList) {
                    // Circle POIs use their coordinate as center and poi.radius as the radius,
                    // which CircleOptions measures in meters.
                    if (poi.type == POI.CIRCLE) {
                        LatLng center = new LatLng(poi.getCoordinate().latitude, poi.getCoordinate().longitude);
                        customGooglePolygon = new CustomGooglePolygon();
                        circle = googleMap.addCircle(new CircleOptions().center(center));
                        customGooglePolygon.circle = circle;
                        customGooglePolygon.poi = poi;
                        // Color.parseColor throws IllegalArgumentException on a string it cannot
                        // parse; inside subscribe that ends the run through onError, and the POIs
                        // after it are not drawn.
                        circle.setFillColor(Color.parseColor(poi.poiStatusColor));
                        customGooglePolygon.circle.setStrokeColor(Color.BLACK);
                        customGooglePolygon.circle.setStrokeWidth(2);
                        customGooglePolygon.circle.setRadius(poi.radius);
                        // Visibility is decided once, when the shape is drawn; with POIs on, a
                        // camera move triggers a full redraw, which computes it again.
                        customGooglePolygon.circle.setVisible(canShowPOI(poi));
                        customGooglePolygon.circle.setClickable(true);
                        customGooglePolygon.circle.setTag(poi);
                    } else {
                        List<LatLng> points = new ArrayList<>();
                        ArrayList<POI_Description> poiDescriptions = new ArrayList<>(poi_descriptionDAO.getPOI_DescriptionByPOI(poi.serverId));
                        for (POI_Description poiDescription : poiDescriptions) {
                            points.add(new LatLng(poiDescription.getLatitude(), poiDescription.getLongitude()));
                        }
                        customGooglePolygon = new CustomGooglePolygon();
                        polygon = googleMap.addPolygon(new PolygonOptions().addAll(points));

                        customGooglePolygon.polygon = polygon;
                        customGooglePolygon.poi = poi;

                        polygon.setFillColor(Color.parseColor(poi.poiStatusColor));
                        customGooglePolygon.polygon.setStrokeColor(Color.BLACK);
                        customGooglePolygon.polygon.setStrokeWidth(2);
                        customGooglePolygon.polygon.setVisible(canShowPOI(poi));
                        customGooglePolygon.polygon.setClickable(true);
                        customGooglePolygon.polygon.setTag(poi);
                    }
                    // Each shape is recorded with its POI so that removePolygons knows which
                    // field, circle or polygon, to remove.
                    poi_poligons.add(customGooglePolygon);
                }
                // onComplete is what hides the progress bar and unlocks the map; onNext carries
                // nothing used.
                e.onComplete();
            }
        }).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean value) {

                    }

                    // On failure the map is unlocked as well, so the POI buttons get their
                    // listeners back.
                    @Override
                    public void onError(Throwable e) {
                        EcoLog.e("carMapGoogle", e.getMessage());
                        mapProgress.setVisibility(View.GONE);
                        lockMap(false);
                    }

                    @Override
                    public void onComplete() {
                        mapProgress.setVisibility(View.GONE);
                        lockMap(false);
                    }
                });
    }

    /**
     * Requests the last 15 minutes of live data for the vehicle; nothing happens before the map
     * has loaded, and onMapLoaded calls this again once it has.
     */
    private void drawRoute() {
        if (mapLoaded) {
            if (ConnectionDetector.isConnectingToInternet(context)) {
                // The result goes through getlist to jsonParser, which draws the route, and then
                // getCardata fills the live text fields.
                List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                params.add(new BasicNameValuePair("vehicleId", "" + carID));
                params.add(new BasicNameValuePair("forThisManyMinutes", "15"));
                params.add(new BasicNameValuePair("noFutureMeasurements", "true"));
                new getlist().execute(params);
            } else {
                Toast.makeText(context, R.string.interneterror, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Replaces the previous car marker and route with a new red polyline, car marker and camera
     * fit. removePolyline also empties geoPoints, so afterwards geoPoints holds only these route
     * points until the device location is added again.
     */
    private void drawRoute_2(ArrayList<LatLng> routepoints) {

        final MyDialog dialog = new MyDialog(context);
        dialog.show();

        // Both removals run before the new polyline is added, so at most one route and one car
        // marker are on the map.
        removePrevMarker();
        removePolyline();
        routePolyline = googleMap.addPolyline(new PolylineOptions());

        // An empty list leaves geoPoints empty, and then nothing beyond the bare polyline is
        // drawn.
        if (routepoints.size() > 0) {
            geoPoints.addAll(routepoints);
        }
        if (isAdded()) {
            if (geoPoints.size() > 0) {
                routePolyline.setColor(Color.RED);
                routePolyline.setGeodesic(false);
                routePolyline.setVisible(true);
                routePolyline.setWidth(5);
                // The polyline gets routepoints, which at this point equals the contents of
                // geoPoints.
                routePolyline.setPoints(routepoints);

                if (routePolyline.getPoints().size() > 0) {
                    try {
                        // The car icon is the drawable named by carimage plus "_4": carimage "abc"
                        // looks up "abc_4". getIdentifier returns 0 when no such drawable exists,
                        // and then "arrow_blue_4" is used.
                        int iddd = getResources().getIdentifier(carimage + "_4", "drawable", context.getPackageName());
                        if (iddd == 0)
                            iddd = getResources().getIdentifier("arrow_blue_4", "drawable", context.getPackageName());
                        // The marker goes on the last point, which is the car position whenever
                        // drawLine1 appended one.
                        LatLng cp = geoPoints.get(geoPoints.size() - 1);
                        // When both road and map are null, no car marker is added, but carposition
                        // is still set.
                        if (road != null) {
                            updateLoc(new LatLng(cp.latitude, cp.longitude), iddd, road.getCarBearing());
                        } else if (map != null) {
                            updateLoc(new LatLng(cp.latitude, cp.longitude), iddd, map.getCarBearing());
                        }
                        carposition = cp;
                    } finally {
                        setMapZoom(geoPoints);
                    }
                }
            }
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        // Stop clusters are drawn only in history mode and only while the stop toggle is on.
        if(preferences.getDayNumber() != 0 && showStopTimes) {
            addStopMarkers();
        }


    }

    /**
     * Returns the request window as two "MM/dd/yyyy HH:mm:ss" strings in UTC and, as a side
     * effect, sets startdate and enddate in local time. The day boundaries come from the local
     * calendar, so the strings give those local boundaries as UTC instants.
     */
    private String[] getDates(int number) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar mydate = Calendar.getInstance();
        // dayNumber is how many days back the window starts: 0 for today, 1 for yesterday, -1 for
        // live.
        int dayNumber = number - 1;
        if (dayNumber == -1) {
            // Live mode starts 1000 * 60 * 20 ms, that is 20 minutes, before now.
            mydate.setTimeInMillis(mydate.getTimeInMillis() - 1000 * 60 * 20);
        } else {
            // Otherwise the start is local midnight dayNumber days ago; for day number 2 that is
            // yesterday at 00:00:00.
            mydate.set(Calendar.HOUR_OF_DAY, 0);
            mydate.set(Calendar.MINUTE, 0);
            mydate.set(Calendar.SECOND, 0);
            mydate.set(Calendar.MILLISECOND, 0);
            mydate.add(Calendar.DATE, 0 - dayNumber);
        }
        EcoLog.d(TAG, sdf.format(mydate.getTime()));

        String[] return_dates = new String[2];
        return_dates[0] = sdf.format(mydate.getTime());


        // The end is built from today's midnight minus one second, which the lenient Calendar
        // turns into yesterday at 23:59:59.
        Calendar mydate2 = Calendar.getInstance();
        mydate2.set(Calendar.HOUR_OF_DAY, 0);
        mydate2.set(Calendar.MINUTE, 0);
        mydate2.set(Calendar.SECOND, -1);
        mydate2.set(Calendar.MILLISECOND, 0);
        // The offset 1 - dayNumber moves that end: day number 2 stays at yesterday 23:59:59, day
        // number 1 gives today 23:59:59, and live (dayNumber -1) gives tomorrow 23:59:59.
        mydate2.add(Calendar.DATE, 1 - dayNumber);
        return_dates[1] = sdf.format(mydate2.getTime());


        // Unpadded local format; a midnight start ends in "-0-0-0".
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-M-d-H-m-s");
        startdate = sdf2.format(mydate.getTime());
        enddate = sdf2.format(mydate2.getTime());

        return return_dates;

    }

    /**
     * Label for dialog entry i: the date i - 1 days back at 00:01, formatted with the localized
     * pattern from R.string.dateformat.
     */
    private String getDisplayDate(int i) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 1);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // For i = 3 this moves the date back by two days.
        c.add(Calendar.DATE, 1 - i);
        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.dateformat));
        return sdf.format(c.getTime());
    }

    /**
     * Requests the track list for day i, merging hourly tracks and resolving location names;
     * getDates here also sets startdate and enddate, which getRouteAn needs later.
     */
    private void getList(int i) {

        String[] dates = getDates(i);

        List<NameValuePair> params = new ArrayList<NameValuePair>(5);
        params.add(new BasicNameValuePair("vehicleId", "" + carID));
        params.add(new BasicNameValuePair("fromDate", dates[0]));
        params.add(new BasicNameValuePair("toDate", dates[1]));
        params.add(new BasicNameValuePair("resolveLocations", "true"));
        params.add(new BasicNameValuePair("mergeHourlyTracks", "true"));

        if (ConnectionDetector.isConnectingToInternet(context)) {
            new getTracklist().execute(params);
        } else {
            Toast.makeText(context, getResources().getString(R.string.interneterror), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the route for a day, from Cache when possible. A cache miss fetches the track list and
     * runs the whole chain again; a hit with a stored map draws it at once; a hit without a map
     * reuses tracks or reloads them.
     */
    private void getMap(int dayNumber) {

        // Cache lookup for this day and vehicle; null means nothing is stored for the pair.
        CacheItem ci = Cache.checkInterval(dayNumber, carID, false);
        if (ci == null) {
            getList(dayNumber);
        } else {
            map = ci.map;
            // A cached map also restores carimage and stopPoints, which jsonParserRoute stored
            // with it.
            if (map != null) {
                carimage = map.getCarImage();
                stopPoints = ci.stopPoints;
                drawLine1(map.getPositions(), map.getCarposition());
            } else if (tracks != null) {
                getRouteAn();
            } else {
                getTracks(preferences.getDayNumber());
            }
        }
    }

    /**
     * Returns the visible extent as {latitude span, longitude span}, in degrees, taken from the
     * projection's bounds.
     */
    private Double[] getMapSizes() {
        LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        LatLng nEastLatLng = latLngBounds.northeast;
        LatLng sWestLatLng = latLngBounds.southwest;
        return new Double[]{Math.abs(nEastLatLng.latitude - sWestLatLng.latitude), Math.abs(nEastLatLng.longitude - sWestLatLng.longitude)};
    }

    /**
     * Returns the center of the points' bounding box, not their centroid: (1,1) and (3,5) give
     * (2,3). It writes the shared min/max fields and returns (0,0) for an empty list.
     */
    private LatLng getPolygonCenterPoint(@NonNull List<LatLng> polygonPointsList) {
        LatLng centerLatLng = new LatLng(0, 0);
        if (polygonPointsList.size() > 0) {
            minLat = polygonPointsList.get(0).latitude;
            maxLat = polygonPointsList.get(0).latitude;
            minLong = polygonPointsList.get(0).longitude;
            maxLong = polygonPointsList.get(0).longitude;
            for (LatLng pointsList : polygonPointsList) {
                if (pointsList.latitude < minLat) {
                    minLat = pointsList.latitude;
                }
                if (pointsList.latitude > maxLat) {
                    maxLat = pointsList.latitude;
                }
                if (pointsList.longitude < minLong) {
                    minLong = pointsList.longitude;
                }

                if (pointsList.longitude > maxLong) {
                    maxLong = pointsList.longitude;
                }

            }
            // The midpoint of each range gives the center used to place the polygon's info toast.
            centerLatLng = new LatLng((minLat + maxLat) / 2, (minLong + maxLong) / 2);
        }
        return centerLatLng;
    }

    /**
     * Requests refuel events for the same window as the track list; jsonParserTrack starts this
     * only when a diesel meter is present.
     */
    private void getRefuels(int find) {
        String[] querydates = getDates(find);
        List<NameValuePair> params = new ArrayList<NameValuePair>(3);
        params.add(new BasicNameValuePair("vehicleId", "" + carID));
        params.add(new BasicNameValuePair("from", querydates[0]));
        params.add(new BasicNameValuePair("to", querydates[1]));
        if (ConnectionDetector.isConnectingToInternet(context)) {
            new getRefuelAsync().execute(params);
        } else {
            Toast.makeText(context, getResources().getString(R.string.interneterror), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Requests the measurements of the loaded tracks for the current day, with no request when no
     * track is left. It needs startdate and enddate from an earlier getDates call.
     */
    private void getRouteAn() {
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);

        User user = myapp.getCurrentUser();

        String tracksIDS = "";
        // Builds a "+"-joined list of every track's MergedIds but the last, leaving out private
        // tracks unless the user has the private right.
        for (int i = 0; i < tracks.size() - 1; i++) {
            if (user.getPrivateRight()) {
                tracksIDS += tracks.get(i).getMergedIds() + "+";
            } else {
                if (!tracks.get(i).isPrivate()) {
                    tracksIDS += tracks.get(i).getMergedIds() + "+";
                }
            }

        }
        // With merged ids "1+2", "3" (private) and "4" and no private right, the loop gives "1+2+"
        // and this step adds "4", making "1+2+4".
        if (tracks.size() > 0) {
            if (user.getPrivateRight()) {
                tracksIDS += tracks.get(tracks.size() - 1).getMergedIds();
            } else {
                if (!tracks.get(tracks.size() - 1).isPrivate()) {
                    tracksIDS += tracks.get(tracks.size() - 1).getMergedIds();
                }
            }
        }


        // If the last track was private, the string ends in "+", as in "1+2+", and the trailing
        // separator is cut off.
        if (tracksIDS.endsWith("+")) {
            tracksIDS = tracksIDS.substring(0, tracksIDS.length() - 1);
        }
        // When every track was private or the list was empty, no request is sent.
        if (!tracksIDS.equals("")) {
            params.add(new BasicNameValuePair("trackId", "" + tracksIDS));
            params.add(new BasicNameValuePair("requestedMeasurementType", "" + measurementtype));
            params.add(new BasicNameValuePair("noEarlierThan", startdate));
            params.add(new BasicNameValuePair("noLaterThan", enddate));
            if (ConnectionDetector.isConnectingToInternet(context)) {
                new getlistAn().execute(params);
            } else {
                Toast.makeText(context, R.string.interneterror, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Converts a map position to screen pixels, used as the offset of the POI info toast.
     */
    private Point getToastPosition(LatLng latLng) {
        Projection projection = googleMap.getProjection();
        Point screenPosition =
                projection.toScreenLocation(latLng);
        return screenPosition;
    }

    /**
     * Same as getList, used for the history path.
     */
    private void getTracks(int find) {
        getList(find);
    }

    /**
     * Puts a new SupportMapFragment into R.id.mapView and sets up the map once it is ready.
     * replace lets a later call from initView swap in a new map; mapLoaded stays false until tiles
     * load, which holds back route drawing.
     */
    private void initializeMap() {
        mapLoaded = false;

        // A new fragment every call, so the listeners below are registered on each new GoogleMap.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();

        // Failures of MapsInitializer are printed and do not stop the map from being set up.
        try {
            MapsInitializer.initialize(this.getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap map) {
                // googleMap is assigned only here, so map-based methods must not run before this
                // callback; the map-type button stays hidden until tiles load.
                mapTypeButton.setVisibility(View.GONE);
                googleMap = map;

                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);//remove navigation buttons
                // Fixed starting camera at zoom 8, replaced by setMapZoom once a route is drawn.
                LatLng zoomPoint = new LatLng(46.508178, 24.507334);

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(zoomPoint)
                        .zoom(8)
                        .build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                googleMap.setOnCameraMoveListener(
                        new GoogleMap.OnCameraMoveListener() {
                            @Override
                            public void onCameraMove() {
                                if (poi_active) {
                                    refreshPOIs();
                                }
                            }
                        }
                );

                googleMap.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {

                    @Override
                    public void onPolygonClick(Polygon polygon) {
                        // Only POI shapes get a tag, so untagged polygons show nothing.
                        if (polygon.getTag() != null) {
                            POI tag = (POI) polygon.getTag();
                            LayoutInflater inflater = getLayoutInflater();
                            View view = inflater.inflate(R.layout.info_window, null);
                            TextView pName = (TextView) view.findViewById(R.id.name);
                            TextView pDesc = (TextView) view.findViewById(R.id.description);
                            TextView pArea = (TextView) view.findViewById(R.id.area);
                            TextView pStatusName = (TextView) view.findViewById(R.id.statusname);
                            pName.setText(tag.name);
                            pDesc.setText(tag.description);
                            // tag.area is in km²: 2.5 shows as 2.5km2, 0.25 becomes 25ha, and
                            // 0.0005 falls to the last branch as 500m2.
                            if (tag.area >= 1) {
                                pArea.setText(MultiTool.round(tag.area, 2) + "km2");

                            } else if (tag.area >= 0.001) {
                                pArea.setText(MultiTool.round(tag.area * 100, 2) + "ha");
                            } else {
                                pArea.setText((int) MultiTool.round(tag.area * 1000000, 0) + "m2");
                            }
                            // The status line is hidden when the status name is empty.
                            if (tag.poiStatusName.length() == 0) {
                                pStatusName.setVisibility(View.GONE);
                            } else {
                                pStatusName.setText(tag.poiStatusName);
                            }
                            // A custom-view toast whose TOP|LEFT gravity makes the x and y offsets
                            // count from the screen's top-left, placing it at the polygon's
                            // bounding-box center.
                            Toast toast = new Toast(getActivity());
                            Point position = getToastPosition(getPolygonCenterPoint(polygon.getPoints()));
                            toast.setGravity(Gravity.TOP | Gravity.LEFT, position.x, position.y);
                            toast.setView(view);
                            toast.setDuration(Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                });
                // Same info window for circle POIs, placed at the circle's center instead of a
                // computed center.
                googleMap.setOnCircleClickListener(new GoogleMap.OnCircleClickListener() {
                    @Override
                    public void onCircleClick(Circle circle) {
                        if (circle.getTag() != null) {
                            POI tag = (POI) circle.getTag();
                            LayoutInflater inflater = getLayoutInflater();
                            View view = inflater.inflate(R.layout.info_window, null);
                            TextView pName = (TextView) view.findViewById(R.id.name);
                            TextView pDesc = (TextView) view.findViewById(R.id.description);
                            TextView pArea = (TextView) view.findViewById(R.id.area);
                            TextView pStatusName = (TextView) view.findViewById(R.id.statusname);
                            pName.setText(tag.name);
                            pDesc.setText(tag.description);
                            if (tag.area >= 1) {
                                pArea.setText(MultiTool.round(tag.area, 2) + "km2");

                            } else if (tag.area >= 0.001) {
                                pArea.setText(MultiTool.round(tag.area * 100, 2) + "ha");
                            } else {
                                pArea.setText((int) MultiTool.round(tag.area * 1000000, 0) + "m2");
                            }
                            if (tag.poiStatusName.length() == 0) {
                                pStatusName.setVisibility(View.GONE);
                            } else {
                                pStatusName.setText(tag.poiStatusName);
                            }
                            Toast toast = new Toast(getActivity());
                            Point position = getToastPosition(circle.getCenter());
                            toast.setGravity(Gravity.TOP | Gravity.LEFT, position.x, position.y);
                            toast.setView(view);
                            toast.setDuration(Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                });

                updateFloatingActionMenu();

                // Runs once the tiles have loaded; only then is route data requested.
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        // mapLoaded must be set before drawRoute or getTracks, because both skip
                        // their drawing while it is false.
                        mapLoaded = true;
                        if (preferences.getDayNumber() == 0) {
                            description.setVisibility(View.VISIBLE);
                            descriptionExtended.setVisibility(View.GONE);
                            drawRoute();
                        } else {
                            description.setVisibility(View.GONE);
                            descriptionExtended.setVisibility(View.VISIBLE);
                            getTracks(preferences.getDayNumber());
                        }
                        mapTypeButton.setVisibility(View.VISIBLE);
                    }
                });

                // clusterManager exists only from here on, after the map is ready.
                clusterManager = new ClusterManager<>(context, googleMap);
                clusterManager.setRenderer(new StopPointRenderer(context, googleMap, clusterManager));
                // This replaces the listener set above, so it also refreshes the POIs.
                googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        // Each camera move subscribes to poiTimer again, so a drag starts several
                        // countdowns, and each clears and redraws the POIs when it completes.
                        if (poi_active) {
                            refreshPOIs();
                        }
                        // Re-clustering on each move lets the stop groups follow the zoom level.
                        if (showStopTimes) {
                            clusterManager.cluster();
                        }
                    }
                });
            }
        });
        // The child fragment manager ties the map fragment's lifecycle to this fragment.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.mapView, mapFragment)
                .commit();
    }

    /**
     * Parses the live response: the first array element holds the car position, measurement id,
     * speed, a point list, vehicle data and bearing. It builds a new Road, caches it under the
     * current day number and draws it. A missing required key throws JSONException and leaves the
     * fields set before it in place.
     */
    private void jsonParser(String s) throws JSONException {
        EcoLog.d(TAG, "jsonParser");
        road = new Road();
        JSONArray jsonarray = new JSONArray(s);
        JSONObject jobj = (JSONObject) jsonarray.get(0);

        // Without cLat and cLon the car position stays (0,0), and that point is still passed on as
        // the car position.
        LatLng carloc = new LatLng(0, 0);
        if (jobj.has("cLat") && jobj.has("cLon")) {
            carloc = new LatLng(jobj.getDouble("cLat"), jobj.getDouble("cLon"));
        }


        // Read before the points, so getlist can still go on to getCardata if a later key is
        // missing.
        measurementID = jobj.getString("mId");
        EcoLog.d(TAG, "" + measurementID);
        road.setSpeed(jobj.getDouble("cs"));

        JSONArray jar;
        jar = jobj.getJSONArray("TH_");

        JSONObject jdata = (JSONObject) jar.get(0);


        // Only the first entry of "TH_" is read; each of its points goes both to the analysis
        // list, with its id, and to the drawn positions.
        JSONArray jcontacts = jdata.getJSONArray("Points");

        for (int i = 0, count = jcontacts.length(); i < count; i++) {
            JSONObject jo = jcontacts.getJSONObject(i);
            LatLng latlon = new LatLng(jo.getDouble("Latitude"), jo.getDouble("Longitude"));
            long id = jo.getLong("Id");
            Measurement m = new Measurement(id, latlon);
            road.addAnalysisPosition(m);

            road.addPosition(latlon);
        }
        // After the points, as addPosition makes each point the car position.
        road.setCarposition(carloc);
        // "V_" holds the vehicle data: "C" names the car image and "DM" is tested for a diesel
        // meter.
        JSONObject jobj2 = jobj.getJSONObject("V_");
        carimage = jobj2.getString("C");
        road.setCarBearing(jobj.getInt("cb"));

        // A positive DM value shows the fuel row and sets the application-wide flag that
        // setDataTexts also reads.
        if (jobj2.getInt("DM") > 0) {
            hasfuelmeter = true;
            myapp.hasDieselmeter = true;
            fuellayout.setVisibility(View.VISIBLE);
        } else {
            hasfuelmeter = false;
            myapp.hasDieselmeter = false;
            fuellayout.setVisibility(View.GONE);
        }

        road.setCarImage(carimage);
        // Cached under whatever day number is stored, so getMap can redraw without a request.
        Cache.addMap(preferences.getDayNumber(), this.road, carID);


        // The car position set above is appended to the positions before drawing, making it the
        // last point and the marker's place.
        drawLine1(road.getPositions(), road.getCarposition());
    }

    /**
     * Fills the live text fields from the measurement response: "i" engine status, "l" place, "d"
     * date and "tl" fuel level. Speed comes from road, so this must run after jsonParser, which
     * getlist ensures.
     */
    private void jsonParserCar(String s) throws JSONException {
        JSONObject jobj = new JSONObject(s);

        enginestatus = jobj.getString("i");
        place = jobj.getString("l");
        datestring = jobj.getString("d");

        position.setText(place);
        date.setText(datestring);
        // road.getSpeed() was read from the live response's "cs" field, not from this response.
        speed.setText(road.getSpeed() + " " + UnitTools.getSpeedUnit());
        engine.setText(enginestatus);
        if (hasfuelmeter) {
            fuellayout.setVisibility(View.VISIBLE);
            // The fuel level is cut to an int, not rounded: 45.8 shows as 45.
            fuel.setText((int) jobj.getDouble("tl") + " " + UnitTools.getLiquidCapacityUnit());
        } else {
            fuellayout.setVisibility(View.GONE);
        }
    }

    /**
     * Parses the refuel list into refuelsArray, then caches the tracks with it, updates the
     * statistics and loads the route. Each entry has quantity "Q", start and end times "ST" and
     * "ET", and start and end fuel levels "IFL" and "FFL".
     */
    private void jsonParserREfuel(String s) throws JSONException, ParseException {
        EcoLog.d(TAG, "jsonParser");
        refuelsArray = new ArrayList<Refuel>();
        JSONObject jobj_temp = new JSONObject(s);
        JSONArray jcontacts = jobj_temp.getJSONArray("Refuels");
        // A local array that shadows the field of the same name; only refuelsArray is used
        // afterwards.
        Double[] refuels = new Double[jcontacts.length()];
        for (int i = 0, count = jcontacts.length(); i < count; i++) {
            Refuel refuel = new Refuel();
            JSONObject jobj = jcontacts.getJSONObject(i);
            refuels[i] = jobj.getDouble("Q");
            refuel.quantity = jobj.getDouble("Q");
            refuel.startDate = jobj.getString("ST");
            refuel.endDate = jobj.getString("ET");
            refuel.startFuelLevel = jobj.getDouble("IFL");
            refuel.endFuelLevel = jobj.getDouble("FFL");
            refuelsArray.add(refuel);
        }

        // The cache entry is written before getMap, so its cache lookup finds this day.
        Cache.addTrack(preferences.getDayNumber(), tracks, carID, refuelsArray);

        setDataTexts();

        // getMap finds no stored map on a first load and goes on to request the route points.
        getMap(preferences.getDayNumber());
    }

    /**
     * Parses route measurements for the listed tracks into a new Road and attaches each stop to
     * the end of its track. It caches and draws only when at least one point was kept.
     */
    private void jsonParserRoute(String s) throws JSONException {


        EcoLog.d(TAG, "jsonParser");
        road = new Road();
        JSONObject jobj = new JSONObject(s);

        JSONArray jar;
        // "t" holds the tracks; each has an id "i" and measurements "m" with latitude "a",
        // longitude "o", id "i" and bearing "b".
        jar = jobj.getJSONArray("t");
        String tracksid = "";


        for (int i = 0; i < jar.length(); i++) {
            JSONObject jdata = (JSONObject) jar.get(i);
            tracksid = jdata.getString("i");

            JSONArray jcontacts = jdata.getJSONArray("m");

            for (int j = 0, count = jcontacts.length(); j < count; j++) {


                JSONObject jo = jcontacts.getJSONObject(j);


                LatLng latlon = new LatLng(jo.getDouble("a"), jo.getDouble("o"));
                long id = jo.getLong("i");
                Measurement m = new Measurement(id, latlon);

                // A point is kept only when both coordinates are nonzero; a point with either
                // coordinate exactly 0 is dropped.
                if (latlon.latitude != 0 && latlon.longitude != 0) {
                    road.addAnalysisPosition(m);

                    road.addPosition(latlon);
                    // The bearing is overwritten by each kept point, so the road ends with the
                    // bearing of the last one.
                    road.setCarBearing(jo.getInt("b"));
                }

            }
            // A stop takes the road's last point after its track is parsed; if that track kept no
            // points, this is the last point of an earlier track.
            if (stopPoints.containsKey(tracksid)) {
                if (road.getPositions().size() > 0) {
                    LatLng coordinate = road.getPositions().get(road.getPositions().size() - 1);
                    stopPoints.get(tracksid).coordinate = coordinate;
                } else {
                    // A stop is dropped when no point has been kept so far, so it cannot be drawn
                    // at an empty coordinate.
                    stopPoints.remove(tracksid);
                }
            }
        }
        // Stop coordinates are cached together with the road, and getMap restores both.
        if (road.getPositions().size() > 0) {
            carimage = jobj.getString("c");
            road.setCarImage(carimage);
            Cache.addMap(preferences.getDayNumber(), road, carID);
            Cache.addStopPoints(preferences.getDayNumber(), carID, stopPoints);
            drawLine1(road.getPositions(), road.getCarposition());
        }

    }

    /**
     * Parses the day's track list into tracks and stopPoints and updates the selected car's fuel
     * flags. Tracks with a stop duration are keyed by the last id in MergedTrackIds: "10+11+12"
     * gives "12". It then loads refuels first when a diesel meter exists, otherwise caches and
     * draws at once.
     */
    private void jsonParserTrack(String s) throws JSONException, ParseException {
        EcoLog.d(TAG, "jsonParser");
        JSONObject jobj = new JSONObject(s);
        JSONArray jcontacts = jobj.getJSONArray("Items");
        // Both collections are replaced, not merged, so each call holds only the new day's tracks.
        tracks = new ArrayList<Route>();
        stopPoints = new HashMap<>();
        // isNull is also true for a missing key, so absent flags leave the car's settings
        // unchanged.
        if (!jobj.isNull("HasCanReader")) {
            myapp.getSelectedCar().setHasCanFuel(jobj.getBoolean("HasCanReader"));
        }
        if (!jobj.isNull("HasFlowGauge")) {
            myapp.getSelectedCar().setHasFuelGauge(jobj.getBoolean("HasFlowGauge"));
        }
        if (!jobj.isNull("PreferredFuelSource")) {
            myapp.getSelectedCar().preferredFuelSource = jobj.getInt("PreferredFuelSource");
        }
        if (!jobj.isNull("PresetConsumption")) {
            myapp.getSelectedCar().presetConsumption = jobj.getDouble("PresetConsumption");
        }
        for (int i = 0, count = jcontacts.length(); i < count; i++) {
            Route route = new Route();
            JSONObject jobj2 = jcontacts.getJSONObject(i);
            route.setPlace(jobj2.getString("EndPositionName"));
            route.setDate(jobj2.getString("StartDate"));
            route.setArrivalDate(jobj2.getString("ArrivalDate"));
            route.setDistance(jobj2.getDouble("Length"));
            route.setVelocity(jobj2.getDouble("AvgSpeed"));
            route.setDistancetime(jobj2.getDouble("Duration"));
            route.setTimestop(jobj2.getDouble("StopDuration"));
            route.setStartFuel(jobj2.getDouble("StartFuelLevel"));
            route.setEndFuel(jobj2.getDouble("EndFuelLevel"));
            route.setIdletime(jobj2.getDouble("IdleTime"));
            route.setId(jobj2.getInt("TrackId"));
            route.setPrivate(jobj2.getBoolean("IsPrivate"));
            route.setMergedIds(jobj2.getString("MergedTrackIds"));
            // The diesel-meter flag comes from the first item only; with no items it keeps its
            // earlier value.
            if(i == 0) {
                myapp.hasDieselmeter = jobj2.getInt("DieselMeterCount") > 0;
            }
            // CAN fuel values are read only when the car reports a CAN reader and the fields are
            // not null.
            if(myapp.getSelectedCar().getHasCanFuel()) {
                if(!jobj2.isNull("StartCANFuel")) {
                    route.setStartCanFuel(jobj2.getDouble("StartCANFuel"));
                }
                if(!jobj2.isNull("EndCANFuel")) {
                    route.setEndCanFuel(jobj2.getDouble("EndCANFuel"));
                }
            }
            if(myapp.getSelectedCar().getHasFuelGauge()) {
                // Read with getDouble, so a car with a fuel gauge needs the key on every item, or
                // the parse throws.
                route.setFuelGauge(jobj2.getDouble("FuelGauge"));
            }
            tracks.add(route);
            // Only tracks with a positive stop duration create a stop point.
            if(route.getTimestopDouble() > 0.0) {
                String[] tracksIds = route.getMergedIds().split("\\+");
                if(tracksIds.length > 0) {
                    StopPoint stopPoint = new StopPoint();
                    stopPoint.stopDuration = route.getTimestopDouble();
                    stopPoints.put(tracksIds[tracksIds.length - 1], stopPoint);
                }
            }
        }
        // Required; if it is missing, JSONException ends the parse before any data is loaded or
        // drawn.
        myapp.isMachinery = jobj.getBoolean("IsMachinery");

        // With a diesel meter, caching and drawing wait for jsonParserREfuel, which runs the same
        // steps once refuels are known.
        if(myapp.hasDieselmeter) {

            getRefuels(preferences.getDayNumber());
        } else {
            Cache.addTrack(preferences.getDayNumber(), tracks, carID, refuelsArray);
            setDataTexts();

            getMap(preferences.getDayNumber());
        }
    }

    /**
     * Blocks map touches and the POI buttons while POIs are drawn. Locking shows the overlay and
     * removes both POI click listeners; unlocking hides it and installs listeners that repeat
     * those in onCreateView, so both copies must be changed together.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void lockMap(boolean lock) {
        if (lock) {
            mapTouch.setVisibility(View.VISIBLE);
            poiButton.setOnClickListener(null);
            poiButton2.setOnClickListener(null);
        } else {
            // poiButton closes floatingActionMenu after toggling, while poiButton2 leaves its menu
            // open, in both copies.
            mapTouch.setVisibility(View.GONE);
            poiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!poi_active) {
                        refreshPOIs();
                        poiButton.setImageResource(R.drawable.ic_hide_poi);
                        poiButton.setLabelText(getString(R.string.hide_poi));
                        poi_active = true;

                    } else {
                        poi_active = false;
                        poiButton.setImageResource(R.drawable.ic_show_poi);
                        poiButton.setLabelText(getString(R.string.show_poi));
                        removePolygons();
                    }
                    floatingActionMenu.close(false);
                }
            });

            poiButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!poi_active) {
                        refreshPOIs();
                        poiButton2.setImageResource(R.drawable.ic_hide_poi);
                        poiButton2.setLabelText(getString(R.string.hide_poi));
                        poi_active = true;

                    } else {
                        poi_active = false;
                        poiButton2.setImageResource(R.drawable.ic_show_poi);
                        poiButton2.setLabelText(getString(R.string.show_poi));
                        removePolygons();
                    }

                }
            });
        }
    }

    /**
     * Locks the map and shows progress, then draws the POIs once poiTimer completes. interval(1,
     * SECONDS).take(5) emits five ticks one second apart and completes about five seconds after
     * subscribing.
     */
    @SuppressLint("CheckResult")
    private void refreshPOIs() {
        mapProgress.setVisibility(View.VISIBLE);
        lockMap(true);
        // observeOn moves onComplete to the main thread, where drawPolygons must run; the ticks
        // themselves do nothing.
        poiTimer.subscribe(new Observer() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Object value) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {
                drawPolygons();
            }
        });
    }

    /**
     * The POI type decides which field holds the shape: circle for CIRCLE POIs, polygon for all
     * others.
     */
    private void removePolygons() {
        for (CustomGooglePolygon customGooglePolygon : poi_poligons) {
            if (customGooglePolygon.poi.type == POI.CIRCLE) {
                customGooglePolygon.circle.remove();
            } else {
                customGooglePolygon.polygon.remove();
            }
        }
        poi_poligons.clear();
    }

    /**
     * Fills the history summary: track count, summed distance, drive, stop and idle times, and,
     * with a diesel meter, fuel used, consumption and refuel totals.
     */
    private void setDataTexts() {
        sum.setText(tracks.size() + "");
        // Refuels of 30.0 and 15.5 give 45.5, shown later as "45.5(2)".
        double refuel_sum_value = 0;
        if (refuelsArray != null) {
            for (int i = 0; i < refuelsArray.size(); i++) {
                refuel_sum_value += refuelsArray.get(i).quantity;
            }
        }
        // Called only to refresh enddate for the fuel sum below; the returned array is not used.
        getDates(preferences.getDayNumber());
        // A negative result is shown as "***" below instead of a value.
        double fuelsum_sum_value = MultiTool.getFuelSum(refuelsArray, tracks, enddate, context);
        double distance_sum_value = 0;
        double time_sum_value = 0;
        double stoptime_sum_value = 0;
        double pausetime_sum_value = 0;
        // Distances and durations are summed as given by each Route; Route.convertTime formats the
        // time totals.
        for (int i = 0; i < tracks.size(); i++) {
            distance_sum_value += tracks.get(i).getDistance();
            time_sum_value += tracks.get(i).getDistancetimeDouble();
            stoptime_sum_value += tracks.get(i).getTimestopDouble();
            pausetime_sum_value += tracks.get(i).getIdletimeDouble();
        }

        DecimalFormat df = new DecimalFormat("0.0");
        distance.setText(df.format(distance_sum_value) + " " + UnitTools.getDistanceUnit());
        time.setText(Route.convertTime(time_sum_value));
        stoptime.setText(Route.convertTime(stoptime_sum_value));
        pausetime.setText(Route.convertTime(pausetime_sum_value));

        // The flag comes from the track list or live data, so the fuel row follows the most recent
        // response.
        if(!myapp.hasDieselmeter){
            fuelLayout.setVisibility(View.GONE);
        } else {
            fuelLayout.setVisibility(View.VISIBLE);
            // Consumption also shows "***", since it depends on the same fuel sum.
            if(fuelsum_sum_value < 0) {
                fuelsum.setText("***");
                consumption.setText("***");
            } else {
                fuelsum.setText(df.format(fuelsum_sum_value)+" "+UnitTools.getLiquidCapacityUnit());
                consumption.setText(MultiTool.getConsumptionText(fuelsum_sum_value, distance_sum_value, time_sum_value, context));
            }
            // refuelsArray is null when no refuel response has been parsed, and then the refuel
            // text is left unchanged.
            if(refuelsArray != null) {
                refuel.setText(df.format(refuel_sum_value) + "(" + refuelsArray.size() + ")");
            }
        }


    }

    /**
     * Opens the system settings page of this app, identified by its package name; a null context
     * does nothing.
     */
    private void startInstalledAppDetailsActivity(final Activity context) {
        if (context == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // The flags start it in its own task and keep it out of history and recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * Day 0 shows the live menu and other days the history menu; the hidden one is closed without
     * animation so it does not stay open off screen.
     */
    private void updateFloatingActionMenu() {
        if (preferences.getDayNumber() == 0) {
            floatingActionMenu.setVisibility(View.VISIBLE);
            floatingActionMenu2.setVisibility(View.GONE);
            floatingActionMenu2.close(false);
        } else {
            floatingActionMenu.setVisibility(View.GONE);
            floatingActionMenu2.setVisibility(View.VISIBLE);
            floatingActionMenu.close(false);
        }
    }

    /**
     * Adds carPosition to the end of the list it is given, then draws only if the map has loaded;
     * otherwise the onMapLoaded callback loads and draws again.
     */
    public void drawLine1(ArrayList<LatLng> routepoints, LatLng carPosition) {
        if (carPosition != null) {
            routepoints.add(carPosition);
        }
        if (mapLoaded) {
            drawRoute_2(routepoints);
        }
    }

    /**
     * Re-reads the selected vehicle and rebuilds the map, or shows the no-vehicle view; it repeats
     * the branch in onViewCreated and is called by refreshIfNeeds and setUserVisibleHint.
     */
    public void initView() {
        myapp = (MyApplication) context.getApplicationContext();
        carID = myapp.getSelectedCarId();
        numb = myapp.getSelectedCarNumber();

        // The else branch calls getView(), so this needs the fragment's view to exist.
        if (carID != -1) {
            emptyContent.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            datetext.setText(preferences.getDisplayDate());
            initializeMap();
            updateFloatingActionMenu();
        } else {
            getView().findViewById(R.id.no_vehicle_selected_view).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.go_to_settings).setVisibility(View.GONE);
            emptyContent.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
        }
    }

    /**
     * The stored context is used by almost every method, so nothing here may run before attach.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        context = activity;
    }

    /**
     * Binds the views, registers the button listeners and reads the selected vehicle; the map is
     * not created here but in onViewCreated through initializeMap.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_car_map_google, container, false);
        // Lets the fragment take part in the options menu.
        setHasOptionsMenu(true);
        mMapView = (FrameLayout) view.findViewById(R.id.mapView);
        position = (TextView) view.findViewById(R.id.positiontext);
        date = (TextView) view.findViewById(R.id.datetext);
        speed = (TextView) view.findViewById(R.id.speedtext);
        engine = (TextView) view.findViewById(R.id.enginetext);
        fuel = (TextView) view.findViewById(R.id.fueltext);
        fuellayout = (LinearLayout) view.findViewById(R.id.fuellayout);
        datetext = (TextView) view.findViewById(R.id.dateselector);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorlayout);
        mapTouch = (LinearLayout) view.findViewById(R.id.map_touch);

        sum = (TextView) view.findViewById(R.id.sumtext);
        distance = (TextView) view.findViewById(R.id.distancetext);
        time = (TextView) view.findViewById(R.id.ignitiontext);

        stoptime = (TextView) view.findViewById(R.id.stoptext);
        pausetime = (TextView) view.findViewById(R.id.pausetext);

        fuelsum = (TextView) view.findViewById(R.id.fuelexttext);
        consumption = (TextView) view.findViewById(R.id.consumptiontext);
        refuel = (TextView) view.findViewById(R.id.refueltext);
        fuelLayout = (LinearLayout) view.findViewById(R.id.fuellayoutext);

        description = (LinearLayout) view.findViewById(R.id.description);
        descriptionExtended = (LinearLayout) view.findViewById(R.id.descriptionextended);

        dateLayout = (RelativeLayout) view.findViewById(R.id.datelayout);

        floatingActionMenu = (FloatingActionMenu) view.findViewById(R.id.menu);
        floatingActionMenu2 = (FloatingActionMenu) view.findViewById(R.id.menu_2);
        poiButton = (FloatingActionButton) view.findViewById(R.id.fab_poi);
        poiButton2 = (FloatingActionButton) view.findViewById(R.id.fab_poi_2);
        fabStop = (FloatingActionButton) view.findViewById(R.id.fab_stop);
        navigateButton = (FloatingActionButton) view.findViewById(R.id.fab_navigate);
        mapButton = (FloatingActionButton) view.findViewById(R.id.fab_map);
        shareButton = (FloatingActionButton) view.findViewById(R.id.fab_share);
        positionButton = (FloatingActionButton) view.findViewById(R.id.fab_my_position);
        content = (RelativeLayout) view.findViewById(R.id.content);
        emptyContent = (RelativeLayout) view.findViewById(R.id.empty_content);

        // Created before any POI button can be pressed, because refreshPOIs and removePolygons
        // both use it.
        poi_poligons = new ArrayList<>();

        mapProgress = (ProgressBar) view.findViewById(R.id.mapprogress);
        mapTypeButton = (Button) view.findViewById(R.id.map_type_button);

        // The same toggle that lockMap installs again after each POI draw.
        poiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!poi_active) {
                    refreshPOIs();
                    poiButton.setImageResource(R.drawable.ic_hide_poi);
                    poiButton.setLabelText(getString(R.string.hide_poi));
                    poi_active = true;

                } else {
                    poi_active = false;
                    poiButton.setImageResource(R.drawable.ic_show_poi);
                    poiButton.setLabelText(getString(R.string.show_poi));
                    removePolygons();
                }
                floatingActionMenu.close(false);
            }
        });

        poiButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!poi_active) {
                    refreshPOIs();
                    poiButton2.setImageResource(R.drawable.ic_hide_poi);
                    poiButton2.setLabelText(getString(R.string.hide_poi));
                    poi_active = true;

                } else {
                    poi_active = false;
                    poiButton2.setImageResource(R.drawable.ic_show_poi);
                    poiButton2.setLabelText(getString(R.string.show_poi));
                    removePolygons();
                }

            }
        });

        // Switches stop clusters; showing them rebuilds the items from stopPoints, and hiding
        // clears them and re-renders the empty cluster set.
        fabStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStopTimes = !showStopTimes;
                if (showStopTimes) {
                    addStopMarkers();
                    fabStop.setLabelText(getString(R.string.hide_stop_times));
                    floatingActionMenu2.close(true);
                } else {
                    clusterManager.clearItems();
                    clusterManager.cluster();
                    fabStop.setLabelText(getString(R.string.show_stopped_times));
                    floatingActionMenu2.close(true);
                }
            }
        });

        // Null until a route is drawn, so the buttons below show the nocarposition toast until
        // then.
        carposition = null;
        navigateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (carposition != null) {
                    try {
                        // A navigation URI for the car position in driving mode ("mode=d"),
                        // limited to the Google Maps app package.
                        Uri navigation = Uri.parse("google.navigation:q=" + carposition.latitude + "," + carposition.longitude + "&mode=d");
                        Intent navigationIntent = new Intent(Intent.ACTION_VIEW, navigation);
                        // If that app is missing, startActivity throws ActivityNotFoundException,
                        // which is only logged.
                        navigationIntent.setPackage("com.google.android.apps.maps");
                        startActivity(navigationIntent);
                    } catch (ActivityNotFoundException ex) {
                        EcoLog.e(TAG, ex.getMessage());
                    }
                } else {
                    Toast.makeText(context, getString(R.string.nocarposition), Toast.LENGTH_SHORT).show();
                }
                floatingActionMenu.close(false);
            }
        });

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (carposition != null) {
                    try {
                        // A geo URI centered on the car, with the car number in parentheses as the
                        // pin label, sent to the Maps activity component.
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + carposition.latitude + "," + carposition.longitude + "?q=" + carposition.latitude + "," + carposition.longitude + "(" + myapp.getSelectedCarNumber() + ")"));
                        myIntent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
                        startActivity(myIntent);
                    } catch (ActivityNotFoundException e) {
                        // Without the Maps app, it tries the Play Store link and then the web
                        // store page.
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("market://details?id=com.google.android.apps.maps"));
                            startActivity(i);
                        } catch (ActivityNotFoundException exc) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
                            startActivity(intent);
                        }
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(context, getString(R.string.nocarposition), Toast.LENGTH_SHORT).show();
                }
                floatingActionMenu.close(false);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (carposition != null) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // Shares plain text in the form "number, lat, lon"; with no car position
                    // nothing is shared.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, numb + ", " + carposition.latitude + ", " + carposition.longitude);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
                }
                floatingActionMenu.close(false);
            }
        });

        // First press starts device tracking and shows the device marker; second press removes the
        // marker and its point, stops GPS and refits the camera to the route alone.
        positionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                floatingActionMenu.close(false);
                if (!mylocation_shown) {
                    // A new tracker on every press, posting its updates to handler.
                    gps = new GPSTracker(context, handler);
                    // Without the fine location permission only the permission alert is shown and
                    // the toggle stays off.
                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        if (gps.canGetLocation()) {
                            createSnackBar();
                            mylocation_shown = true;
                            positionButton.setImageResource(R.drawable.ic_location_off);
                            positionButton.setLabelText(getString(R.string.hide_my_position));
                            double latitude = gps.getLatitude();
                            double longitude = gps.getLongitude();
                            // A fix of exactly (0,0) is treated as no fix yet; the marker then
                            // appears on the first LOCATION_CHANGED message.
                            if (latitude != 0 || longitude != 0) {
                                LatLng currentPos = new LatLng(latitude, longitude);
                                updateMyLocation(currentPos, R.drawable.ic_location, true);
                                setMapZoom(geoPoints);
                            }
                            // The snackbar from createSnackBar is dismissed in this same branch.
                            if (snackbar != null) {
                                snackbar.dismiss();
                            }
                        } else {
                            // Location services off: the settings alert is shown and the button is
                            // reset to its off state.
                            gps.showSettingsAlert();
                            mylocation_shown = false;
                            positionButton.setImageResource(R.drawable.ic_location_on);
                            positionButton.setLabelText(getString(R.string.my_position));
                        }
                    } else {
                        // The tracker was still created above, but mylocation_shown stays false.
                        gps.showPermissionAlert();
                    }
                } else {
                    mylocation_shown = false;
                    positionButton.setImageResource(R.drawable.ic_location_on);
                    positionButton.setLabelText(getString(R.string.my_position));
                    // Removes the point that showing the location added, if a marker was placed.
                    if (myLocationMarker != null) {
                        geoPoints.remove(myLocationMarker.getPosition());
                    }
                    // null is safe here, since hiding never reads the point.
                    updateMyLocation(null, R.drawable.ic_location, false);
                    setMapZoom(geoPoints);
                    if (gps != null) {
                        gps.stopUsingGPS();
                    }
                    if (snackbar != null) {
                        snackbar.dismiss();
                    }
                }
            }
        });

        // 1 is GoogleMap.MAP_TYPE_NORMAL and 4 is MAP_TYPE_HYBRID; the button text names the type
        // the next press switches to.
        mapTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (googleMap.getMapType() == 1) {
                    googleMap.setMapType(4);
                    mapTypeButton.setText(R.string.normal);
                } else {
                    googleMap.setMapType(1);
                    mapTypeButton.setText(R.string.satellite);
                }
            }
        });

        // Read here so onViewCreated can test carID against -1 before the map is created.
        myapp = (MyApplication) context.getApplicationContext();
        carID = myapp.getSelectedCarId();
        numb = myapp.getSelectedCarNumber();

        // An empty map, so addStopMarkers works before any history data has loaded.
        stopPoints = new HashMap<>();
        return view;
    }

    /**
     * Stops device tracking and clears the keep-screen-on flag if the location was shown, then
     * removes this fragment when it is still resumed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mylocation_shown) {
            mylocation_shown = false;
            if (gps != null) {
                gps.stopUsingGPS();
            }
            // The cast fails when the context is not an Activity; the exception is swallowed and
            // only the flag step is skipped.
            try {
                ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception ex) {

            }
            myLocationMarker = null;
        }
        if (isResumed()) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    /**
     * Creates the request helper, geoPoints and preferences, which the map callbacks and dialogs
     * use, then shows either the map or the no-vehicle view.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        httpreq = new HttpReq(context);
        httpclient = myapp.getHttpclient();
        // Must exist before initializeMap, since the map callbacks end in setMapZoom and
        // removePolyline, which use it.
        geoPoints = new ArrayList<LatLng>();
        preferences = new Preferences(context);

        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateSelectorDialog();
            }
        });

        // Same branch as initView.
        if (carID != -1) {
            emptyContent.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            datetext.setText(preferences.getDisplayDate());
            initializeMap();
            updateFloatingActionMenu();
        } else {
            getView().findViewById(R.id.no_vehicle_selected_view).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.go_to_settings).setVisibility(View.GONE);
            emptyContent.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
        }

        // Both empty-state actions are set even when a vehicle is selected; they are visible only
        // in the empty view.
        getView().findViewById(R.id.no_vehicle_selected_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (vehicleSearchListener != null) {
                    vehicleSearchListener.searchVehicle();
                }
            }
        });

        // Cast to Activity, so the context must be one for this action.
        getView().findViewById(R.id.go_to_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startInstalledAppDetailsActivity((Activity) context);
            }
        });

        // Five one-second ticks, about five seconds in all, observed on the main thread; every
        // subscribe in refreshPOIs starts a separate countdown.
        poiTimer = Observable.interval(1, TimeUnit.SECONDS).take(5)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Rebuilds the view when the shown date text differs from the stored one, or when the selected
     * vehicle changed or myapp is not yet set.
     */
    public void refreshIfNeeds() {
        if (datetext != null && preferences != null && !datetext.getText().toString().equals(preferences.getDisplayDate())) {
            initView();
        } else if (myapp == null || carID != myapp.getSelectedCarId()) {
            initView();
        }
    }

    /**
     * Requests live data again; it does nothing before the map has loaded.
     */
    public void refreshLive() {
        drawRoute();
    }

    /**
     * Also empties geoPoints, dropping the device-location point along with the route.
     */
    public void removePolyline() {
        if (routePolyline != null) {
            routePolyline.remove();
        }
        geoPoints.clear();
    }

    /**
     * The bounds are reset only when a car marker existed; startMarker itself keeps pointing to
     * the removed marker.
     */
    public void removePrevMarker() {
        if (startMarker != null) {
            startMarker.remove();
            minLong = 0;
            maxLong = 0;
            minLat = 0;
            maxLat = 0;
        }
    }

    /**
     * Only updates the field; the map is not reloaded here.
     */
    public void setCarID(int carid) {
        carID = carid;
    }

    /**
     * Fits the camera to geoPoints with a margin, and only once the map has loaded and there is at
     * least one point.
     */
    public void setMapZoom(ArrayList<LatLng> geoPoints) {
        if (mapLoaded && geoPoints.size() > 0) {
            // Seeds the bounds with the first point so the loop only widens them.
            minLat = geoPoints.get(0).latitude;
            maxLat = geoPoints.get(0).latitude;
            minLong = geoPoints.get(0).longitude;
            maxLong = geoPoints.get(0).longitude;
            for (LatLng latLng : geoPoints) {
                if (latLng.latitude < minLat) {
                    minLat = latLng.latitude;
                }
                if (latLng.latitude > maxLat) {
                    maxLat = latLng.latitude;
                }
                if (latLng.longitude < minLong) {
                    minLong = latLng.longitude;
                }

                if (latLng.longitude > maxLong) {
                    maxLong = latLng.longitude;
                }

            }
            // Each side is widened by 20% of the span plus 0.005 degrees: latitudes 45.0 to 45.1
            // give dLat 0.025 and bounds 44.975 to 45.125; a single point gives ±0.005.
            double dLat = (maxLat - minLat) * 0.2;
            dLat += 0.005;
            minLat -= dLat;
            maxLat += dLat;

            double dLong = (maxLong - minLong) * 0.2;
            dLong += 0.005;
            minLong -= dLong;
            maxLong += dLong;

            // sw and ne are the corners passed on; minLat never exceeds maxLat, as LatLngBounds
            // needs.
            LatLng sw = new LatLng(minLat, minLong);
            LatLng nw = new LatLng(minLat, maxLong);
            LatLng se = new LatLng(maxLat, minLong);
            LatLng ne = new LatLng(maxLat, maxLong);

            // The last argument is a 10-pixel padding inside the map view.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                    new LatLngBounds(sw, ne), 10));

        }
    }

    /**
     * Only updates the text used by the share button.
     */
    public void setNumber(String nr) {
        numb = nr;
    }

    /**
     * When the fragment becomes visible, rebuilds it if the stored date no longer matches the
     * shown date text.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The null checks skip the comparison until onCreateView and onViewCreated have set these
        // fields.
        if (isVisibleToUser) {
            if (datetext != null && preferences != null)
                if (!datetext.getText().toString().equals(preferences.getDisplayDate())) {
                    initView();
                }
        }
    }

    /**
     * Called when the no-vehicle view is tapped, if set.
     */
    public void setVehicleSearchListener(VehicleSearchListener vehicleSearchListener) {
        this.vehicleSearchListener = vehicleSearchListener;
    }

    /**
     * Adds a new car marker centered on the point, with an icon built from the drawable id and
     * bearing; callers remove the previous marker first through removePrevMarker.
     */
    public void updateLoc(LatLng point, int carimage, int bearing) {
        startMarker = googleMap.addMarker(new MarkerOptions()
                .position(point)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromBitmap(MultiTool.getMarkerBitmap(context, carimage, bearing))));
    }

    /**
     * Shows or hides the device-location marker and keeps the screen on while it is shown. Each
     * new position replaces the previous marker and its point in geoPoints, so geoPoints holds
     * only the current location. If the context is not an Activity, only the keep-screen-on flag
     * is skipped. Hiding also works when no marker was placed yet.
     */
    public void updateMyLocation(LatLng point, int id, boolean visible) {
        if (visible) {
            try {
                ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception ex) {

            }
            // LatLng compares by value, so remove drops the first point equal to the old marker
            // position.
            if (myLocationMarker != null) {
                geoPoints.remove(myLocationMarker.getPosition());
                myLocationMarker.remove();
            }

            // The new point is appended to geoPoints, so the next setMapZoom includes the device
            // location.
            myLocationMarker = googleMap.addMarker(new MarkerOptions().position(point));
            myLocationMarker.setIcon(BitmapDescriptorFactory.fromResource(id));
            geoPoints.add(point);
        } else {
            // The cast can fail when the context is not an Activity; only the flag step is then
            // skipped.
            try {
                ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception ex) {

            }
            if (myLocationMarker != null) {
                myLocationMarker.remove();
            }
            myLocationMarker = null;
        }
    }

    /**
     * Does the same drawing as drawRoute_2, split over an AsyncTask: onPreExecute clears the old
     * route on the main thread, doInBackground appends the points to geoPoints, and onPostExecute
     * draws the route and marker.
     */
    private class drawRouteAsync_V2 extends AsyncTask<ArrayList<LatLng>, Boolean, ArrayList<LatLng>> {
        MyDialog progressDialog;

        /**
         * Removing the old route here also empties geoPoints before doInBackground fills it.
         */
        protected void onPreExecute() {
            progressDialog = new MyDialog(context);
            progressDialog.show();
            removePrevMarker();
            removePolyline();
            routePolyline = googleMap.addPolyline(new PolylineOptions());
        }

        /**
         * The returned list is geoPoints itself, so onPostExecute draws the same list that
         * setMapZoom later fits.
         */
        @Override
        protected ArrayList doInBackground(ArrayList<LatLng>... lists) {
            ArrayList<LatLng> arrPoints = lists[0];

            if (arrPoints.size() > 0) {
                geoPoints.addAll(arrPoints);
            }
            return geoPoints;
        }

        /**
         * Runs on the main thread, where map objects can be changed; isAdded skips drawing when
         * the fragment has been detached.
         */
        @Override
        protected void onPostExecute(ArrayList<LatLng> list) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (isAdded()) {
                routePolyline.setColor(Color.RED);
                routePolyline.setGeodesic(false);
                routePolyline.setVisible(true);
                routePolyline.setWidth(5);
                routePolyline.setPoints(list);

                if (routePolyline.getPoints().size() > 0) {
                    try {
                        int iddd = getResources().getIdentifier(carimage + "_4", "drawable", context.getPackageName());
                        if (iddd == 0)
                            iddd = getResources().getIdentifier("arrow_blue_4", "drawable", context.getPackageName());
                        // The marker goes on the last point of geoPoints, as in drawRoute_2.
                        LatLng cp = geoPoints.get(geoPoints.size() - 1);

                        if (road != null) {
                            updateLoc(new LatLng(cp.latitude, cp.longitude), iddd, road.getCarBearing());
                        } else if (map != null) {
                            updateLoc(new LatLng(cp.latitude, cp.longitude), iddd, map.getCarBearing());
                        }
                        carposition = cp;
                    } finally {
                        setMapZoom(geoPoints);
                    }
                }
            }
        }
    }

    /**
     * Live-data request. Its result goes through jsonParser, and then getCardata is started with
     * the parsed measurementID. JSON failures are logged, and getCardata is skipped when no
     * measurementID was parsed.
     */
    private class getlist extends AsyncTask<List<NameValuePair>, Boolean, String> {
        /**
         * Each request task shows a progress dialog before the call and dismisses it before
         * parsing the result.
         */
        MyDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new MyDialog(context);
            progressDialog.show();
        }

        /**
         * Runs off the main thread; the returned body is handed to onPostExecute unchanged.
         */
        @Override
        protected String doInBackground(List<NameValuePair>... params) {
            // Live data endpoint under the application's base link, sent with the vehicle and
            // time-window parameters.
            return httpreq.getData(httpclient, myapp.link + "/Live/GetLiveData?", params[0]);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Reset before parsing so a failure before "mId" is read leaves an empty id.
            measurementID = "";
            try {
                // jsonParser draws the route itself; the code below then asks for the measurement
                // details.
                jsonParser(result);
            } catch (JSONException e1) {
                e1.printStackTrace();
                // A JSONException thrown after "mId" was read still goes on to request the
                // measurement details.
                if (measurementID.equals("")) {
                    return;
                }
            }

            if (ConnectionDetector.isConnectingToInternet(context)) {
                List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                params.add(new BasicNameValuePair("id", "" + measurementID));
                // Measurement type value sent to the measurement endpoint, together with the id,
                // location resolving and the vehicle.
                params.add(new BasicNameValuePair("requestedMeasurementType", "9218"));
                params.add(new BasicNameValuePair("resolveLocation", "true"));
                params.add(new BasicNameValuePair("vehicleId", "" + carID));
                new getCardata().execute(params);
            } else {
                Toast.makeText(context, R.string.interneterror, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the day's track list and passes it to jsonParserTrack, which continues the history
     * chain; parse errors are only printed, and then the chain stops here.
     */
    private class getTracklist extends AsyncTask<List<NameValuePair>, Boolean, String> {
        MyDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new MyDialog(context);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(List<NameValuePair>... params) {
            // Grid endpoint, queried with the window built by getList.
            return httpreq.getData(httpclient, myapp.link + "/Analysis/GetGridData?", params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // ParseException is declared by jsonParserTrack, and both kinds of failure end the
            // chain without drawing.
            try {
                jsonParserTrack(result);
            } catch (JSONException e1) {
                e1.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Fetches refuel data and passes it to jsonParserREfuel, which caches the tracks, updates the
     * summary and loads the route.
     */
    private class getRefuelAsync extends AsyncTask<List<NameValuePair>, Boolean, String> {
        MyDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new MyDialog(context);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(List<NameValuePair>... params) {
            // Refuel endpoint, queried with the same date window as the track list.
            return httpreq.getData(httpclient, myapp.link + "/Analysis/GetRefuelData?", params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                jsonParserREfuel(result);
            } catch (JSONException e1) {
                e1.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the route measurements built by getRouteAn and passes them to jsonParserRoute, which
     * draws them; JSON errors are logged.
     */
    private class getlistAn extends AsyncTask<List<NameValuePair>, Boolean, String> {
        MyDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new MyDialog(context);
            progressDialog.show();

        }

        @Override
        protected String doInBackground(List<NameValuePair>... params) {

            // Track data endpoint; the trackId parameter holds the "+"-joined merged ids.
            return httpreq.getData(httpclient, myapp.link + "/Analysis/GetTrackData?", params[0]);

        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On a JSON error nothing is drawn or cached for this day.
            try {
                jsonParserRoute(result);
            } catch (JSONException e1) {
                EcoLog.e(TAG, e1.toString());
            }
        }
    }

    /**
     * Fetches the current measurement details for the live view and passes them to jsonParserCar;
     * errors are printed and leave the text fields unchanged.
     */
    private class getCardata extends AsyncTask<List<NameValuePair>, Boolean, String> {
        MyDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new MyDialog(context);
            progressDialog.show();

        }

        @Override
        protected String doInBackground(List<NameValuePair>... params) {
            EcoLog.d(TAG, "GetMeasurements");
            // Measurement endpoint, queried with the id that jsonParser read.
            return httpreq.getData(httpclient, myapp.link + "/Home/GetMeasurement?", params[0]);

        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // jsonParserCar reads road, so it relies on jsonParser having built road in getlist.
            try {
                jsonParserCar(result);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

}
