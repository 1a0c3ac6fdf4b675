/*
 * Shows live positions of the stored cars on a Google map: red track lines, clustered car markers,
 * optional point-of-interest circles and polygons, and the device's own location. Once the map has
 * loaded, refreshLive fetches vehicle statuses and saves them through the car DAO. drawRoute then
 * requests the last ten minutes of live data, jsonParser turns it into Road objects and posts them
 * to the view model, and the view model's observer calls drawRoads2 to redraw. geoPoints gathers
 * every drawn track point plus the own-location point, and setMapZoom fits the camera to them.
 * Tapping a car marker loads its data series and latest measurement into a dialog.
 */
package ro.pellenex.pelleNex.Tabs.Live;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
import ro.pellenex.pelleNex.Tools.EcoLog;
import ro.pellenex.pelleNex.Tools.GPSTracker;
import ro.pellenex.pelleNex.Tools.GoogleMap.CarClusterItem;
import ro.pellenex.pelleNex.Tools.GoogleMap.CarRenderer;
import ro.pellenex.pelleNex.Tools.GoogleMap.CustomGooglePolygon;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.Tools.Measurement;
import ro.pellenex.pelleNex.Tools.MultiTool;
import ro.pellenex.pelleNex.Tools.UnitTools;
import ro.pellenex.pelleNex.Tools.ViewModel.EcoViewModelFactory;
import ro.pellenex.pelleNex.Tools.ViewModel.LiveMapViewModel;
import ro.pellenex.pelleNex.types.Car;
import ro.pellenex.pelleNex.types.Coordinate;
import ro.pellenex.pelleNex.types.MeasurementInfo;
import ro.pellenex.pelleNex.types.MeasurementType;
import ro.pellenex.pelleNex.types.Road;

/**
 * The views are bound in onViewCreated, while googleMap and clusterManager are assigned later,
 * inside the onMapReady callback started by initializeMap. Code that draws on the map reads those
 * two fields directly.
 */
public class LiveGoogleMapFragment extends Fragment {
    private static final String TAG = "LiveMapFragment";
    /**
     * Set in onAttach; used for the DAOs, inflaters, dialogs, toasts and every HTTP request.
     */
    private Context context;
    /**
     * The same list instance is cleared and refilled by each jsonParser call, and that instance is
     * what gets posted to the view model.
     */
    private ArrayList<Road> roads;
    private Button mapTypeButton;
    /**
     * Track lines currently kept for removal; removeRoads removes each one from the map and
     * empties this list.
     */
    private ArrayList<Polyline> polylines;
    private LiveMapViewModel liveMapViewModel;
    private RelativeLayout content, emptyContent;
    private MyApplication myApplication;
    /**
     * Copy of the car table, reloaded from carDao by drawRoute and reload before use.
     */
    private ArrayList<Car> cars;
    private CarDao carDao;
    private GPSTracker gps;
    /**
     * Groups car markers into clusters; created in onMapReady, and its items are rebuilt by each
     * drawRoads2 call.
     */
    private ClusterManager<CarClusterItem> clusterManager;
    private FloatingActionMenu floatingActionMenu;

    private ArrayList<Marker> markers;
    private ArrayList<Polyline> routePolylines;
    private GoogleMap googleMap;
    /**
     * Points the camera is fitted to: the track points of drawn roads plus the own-location point
     * added by updateMyLocation. drawRoads2 clears it before each redraw.
     */
    private ArrayList<LatLng> geoPoints;
    /**
     * Overlay that lockMap makes visible while POIs are being reloaded.
     */
    private LinearLayout mapTouch;
    private ProgressBar mapProgress;

    private FloatingActionButton poiButton, positionButton;

    /**
     * True while the POI overlay is switched on; while it is true, every camera move reloads the
     * POIs.
     */
    private boolean poi_active = false;

    /**
     * Shapes currently drawn for POIs. Each entry holds a circle when poi.type is POI.CIRCLE and a
     * polygon otherwise, and removePolygons relies on that pairing to pick which one to remove.
     */
    private ArrayList<CustomGooglePolygon> poi_poligons;

    /**
     * Cold timer built in onViewCreated: each subscription starts its own run of five one-second
     * ticks and then completes.
     */
    private Observable poiTimer;

    private Snackbar snackbar;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Scratch bounds shared by getPolygonCenterPoint and setMapZoom; each of them overwrites all
     * four values before reading them.
     */
    private double minLat = 0;
    private double minLong = 0;
    private double maxLat = 0;
    private double maxLong = 0;

    /**
     * True while the own location is shown; onResume uses it to decide whether to recreate the GPS
     * tracker.
     */
    private boolean mylocation_shown = false;
    private boolean zoomToBoundingBox = true;
    private Marker myLocationMarker;
    /**
     * Set in onMapLoaded and reset by initializeMap. It gates setMapZoom, the roads observer and
     * the branching in reload.
     */
    private boolean mapLoaded = false;

    /**
     * Handed to every GPSTracker created here, and dispatches on msg.arg1. Value 11 reads the
     * tracker's current coordinates, redraws the own-location marker and refits the camera over
     * the tracks and that point. Value 13 dismisses the no-GPS snackbar.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case 11:
                    LatLng latLng = new LatLng(gps.getLatitude(), gps.getLongitude());
                    Log.d(TAG, "LocationChanged " + gps.getLatitude() + " " + gps.getLongitude());
                    updateMyLocation(latLng, R.drawable.ic_location, true);
                    setMapZoom(geoPoints);

                    break;
                case 13:
                    if (snackbar != null)
                        snackbar.dismiss();
                    break;
            }
        }
    };

    /**
     * Compares the POI's height and width with the visible latitude and longitude spans from
     * getMapSizes. It returns true only when both ratios are above Constants.POI_MAX_PERCENT and
     * neither is above 1. Example: with a visible latitude span of 0.1 degrees, a POI 0.2 degrees
     * high gives a ratio of 2 and is hidden whatever its width.
     */
    private boolean canShowPOI(POI poi) {
        if ((poi.getHeight() / getMapSizes()[0]) <= Constants.POI_MAX_PERCENT ||
                (poi.getWidth() / getMapSizes()[1]) <= Constants.POI_MAX_PERCENT)
            return false;

        if ((poi.getHeight() / getMapSizes()[0]) > 1 || (poi.getWidth() / getMapSizes()[1]) > 1)
            return false;

        return true;
    }

    /**
     * Removes the POI shapes first so that poi_poligons is emptied together with the map.
     * googleMap.clear then drops every remaining overlay, and the cluster items are cleared so
     * they are not rendered again.
     */
    private void clearMap() {
        removePolygons();
        googleMap.clear();
        clusterManager.clearItems();
    }

    /**
     * The duration is set to indefinite after creation, so the bar stays until handler value 13 or
     * the position button dismisses it. The inflated no_gps_snackbar view is added to the bar's
     * own layout.
     */
    private void createSnackBar() {
        snackbar = Snackbar.make(coordinatorLayout, "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View snackView = inflater.inflate(R.layout.no_gps_snackbar, null);
        snackbarLayout.addView(snackView);
        snackbar.show();
    }

    /**
     * Empties poi_poligons and removes its shapes, then on the main thread queries the POIs inside
     * the visible region and draws a circle or polygon for each one not yet listed. Both
     * scheduling and observing use the main thread because the Maps projection and the add calls
     * require it. An exception thrown inside subscribe reaches onError, and shapes added before it
     * stay on the map.
     */
    @SuppressLint("CheckResult")
    private void drawPolygons() {
        removePolygons();
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) {
                // This first item is ignored by the observer; only completion or error matter.
                e.onNext(true);

                POI_DAO poi_dao = POI_DAO.initializeInstance(context);
                ArrayList<POI> poiArrayList = new ArrayList<>();
                ArrayList<POI> mapPoiArrayList = new ArrayList<>();


                // The visible region's farLeft and nearRight corners are the two diagonal corners
                // passed to the DAO as the bounding box.
                VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();
                LatLng bottomLeftCoords = new LatLng(visibleRegion.farLeft.latitude, visibleRegion.farLeft.longitude);
                LatLng topRightCoords = new LatLng(visibleRegion.nearRight.latitude, visibleRegion.nearRight.longitude);

                mapPoiArrayList.addAll(poi_dao.getAllPOI_by_BoundingBox(
                        new Coordinate(bottomLeftCoords.latitude, bottomLeftCoords.longitude),
                        new Coordinate(topRightCoords.latitude, topRightCoords.longitude)));

                // Keep only the POIs that are not drawn yet
                for (POI item : mapPoiArrayList) {
                    // A POI counts as already drawn when some entry of poi_poligons has the same
                    // serverId.
                    boolean exists = false;
                    for (CustomGooglePolygon customGooglePolygon : poi_poligons) {
                        if (customGooglePolygon.poi.serverId == item.serverId) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists)
                        poiArrayList.add(item);
                }


                POI_DescriptionDAO poi_descriptionDAO = POI_DescriptionDAO.initializeInstance(context);

                for (POI item : poiArrayList) {
                    CustomGooglePolygon customGooglePolygon;
                    // Circle POIs use their coordinate as centre and item.radius as the radius in
                    // metres. Color.parseColor throws on a colour string it cannot read, which
                    // ends the whole run through onError.
                    if (item.type == POI.CIRCLE) {
                        LatLng point = new LatLng(item.getCoordinate().latitude, item.getCoordinate().longitude);
                        customGooglePolygon = new CustomGooglePolygon();
                        customGooglePolygon.circle = googleMap.addCircle(new CircleOptions()
                                .center(point));
                        customGooglePolygon.poi = item;
                        customGooglePolygon.circle.setFillColor(Color.parseColor(item.poiStatusColor));
                        customGooglePolygon.circle.setStrokeColor(Color.BLACK);
                        customGooglePolygon.circle.setStrokeWidth(2);
                        customGooglePolygon.circle.setRadius(item.radius);
                        // Visibility is decided once here from the current zoom; because each
                        // camera move redraws while POIs are on, it is recomputed after the map is
                        // moved.
                        customGooglePolygon.circle.setVisible(canShowPOI(item));
                        customGooglePolygon.circle.setClickable(true);
                        // The POI is stored as the tag so the circle click listener can read its
                        // name, area and status.
                        customGooglePolygon.circle.setTag(item);
                    } else {
                        ArrayList<LatLng> polygonPoints = new ArrayList<>();

                        // The polygon's vertices are the POI's description rows, taken in the
                        // order the DAO returns them.
                        ArrayList<POI_Description> poi_descriptionArrayList = new ArrayList<>(poi_descriptionDAO.getPOI_DescriptionByPOI(item.serverId));
                        for (POI_Description description : poi_descriptionArrayList) {
                            LatLng point = new LatLng(description.getLatitude(), description.getLongitude());
                            polygonPoints.add(point);
                        }


                        customGooglePolygon = new CustomGooglePolygon();
                        customGooglePolygon.polygon = googleMap.addPolygon(new PolygonOptions().addAll(polygonPoints));
                        customGooglePolygon.poi = item;
                        customGooglePolygon.polygon.setFillColor(Color.parseColor(item.poiStatusColor));
                        customGooglePolygon.polygon.setStrokeColor(Color.BLACK);
                        customGooglePolygon.polygon.setStrokeWidth(2);
                        customGooglePolygon.polygon.setVisible(canShowPOI(item));
                        customGooglePolygon.polygon.setClickable(true);
                        customGooglePolygon.polygon.setTag(item);

                    }

                    // Recorded so removePolygons can remove the shape later and the duplicate
                    // check above can find it.
                    poi_poligons.add(customGooglePolygon);
                }
                e.onComplete();

            }
        }).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {

                    }

                    // Hides the progress bar and unlocks the map just as onComplete does, so a
                    // failure does not leave the POI button without its listener.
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
     * Rebuilds all track lines and car markers from roadList. The progress dialog stays up for the
     * whole redraw, and clustering runs once after every marker has been added.
     */
    private void drawRoads2(ArrayList<Road> roadList) {


        MyDialog progressDialog = new MyDialog(context);
        progressDialog.show();

        Road road;
        removeRoads();
        geoPoints.clear();
        clusterManager.clearItems();

        // geoPoints was just cleared, so the own-location marker is redrawn to put its point back
        // among the points the camera is fitted to.
        if (myLocationMarker != null)
            updateMyLocation(myLocationMarker.getPosition(), R.drawable.ic_location, true);

        for (int elem = 0; elem < roadList.size(); elem++) {
            PolylineOptions polylineOptions = new PolylineOptions();
            ArrayList<LatLng> points = new ArrayList<>();

            // Each road gets its own line. Before drawing, the car's current position is appended
            // to the road's position list, so the line ends where the marker sits.
            Polyline polyline = this.googleMap.addPolyline(polylineOptions);
            road = roadList.get(elem);
            road.getPositions().add(road.getCarposition());
            if (road.getPositions().size() > 0) {

                polyline.setColor(Color.RED);
                polyline.setGeodesic(false);
                polyline.setVisible(true);
                polyline.setWidth(5);

                points.addAll(road.getPositions());
                polyline.setPoints(points);
            }


            // The icon is the drawable named after the car image plus "_4"; for image "car_red"
            // that is "car_red_4". getIdentifier returns 0 when no such drawable exists, and then
            // "arrow_blue_4" is used.
            if (polyline.getPoints().size() > 0) {
                geoPoints.addAll(points);
                String image = road.getCarImage();
                int crc = getResources().getIdentifier(image + "_4", "drawable", context.getPackageName());
                if (crc == 0)
                    crc = getResources().getIdentifier("arrow_blue" + "_4", "drawable", context.getPackageName());
                addMarker(new LatLng(road.getCarposition().latitude, road.getCarposition().longitude), crc, road);

                polylines.add(polyline);
            }

            // Called for each road, so the camera is refitted as tracks are added; the last call
            // covers the points of every drawn road.
            setMapZoom(geoPoints);

        }
        // Renders the cluster items added above; without this call the new markers would not
        // appear.
        clusterManager.cluster();
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Builds a comma-separated list of the cars' server IDs and requests live data through
     * getLiveData. Example: cars 12 and 40 give "12,40," and the trailing comma is cut to "12,40".
     * Without a connection it only shows a toast.
     */
    private void drawRoute() {

        if (ConnectionDetector.isConnectingToInternet(context)) {

            StringBuilder ids = new StringBuilder("");
            cars.clear();
            cars.addAll(carDao.getAllCar());
            for (int i = 0; i < cars.size(); i++) {
                ids.append(cars.get(i).getServerId()).append(",");
            }

            StringBuilder ids2 = new StringBuilder(
                    ids.substring(0, ids.length() - 1));

            List<NameValuePair> values = new ArrayList<>(1);
            values.add(new BasicNameValuePair("vehicleId", "" + ids2));
            // The live request covers the last 10 minutes and asks for no future measurements; the
            // response goes to jsonParser.
            values.add(new BasicNameValuePair("forThisManyMinutes", "10"));
            values.add(new BasicNameValuePair("noFutureMeasurements", "true"));
            new getLiveData().execute(values);
        } else {
            Toast toast = Toast.makeText(context,
                    R.string.interneterror, Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    /**
     * Returns the visible latitude span at index 0 and the longitude span at index 1, in degrees.
     * Example: northeast (46.6, 24.7) and southwest (46.4, 24.3) give [0.2, 0.4].
     */
    private Double[] getMapSizes() {
        Double[] sizes = new Double[2];
        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        LatLng ne = bounds.northeast;
        LatLng sw = bounds.southwest;
        sizes[0] = Math.abs(ne.latitude - sw.latitude);
        sizes[1] = Math.abs(ne.longitude - sw.longitude);
        return sizes;
    }

    /**
     * Returns the midpoint of the points' bounding box, not their centroid. Example: (46, 24),
     * (47, 24), (46, 26) give (46.5, 25). An empty list returns (0, 0). It overwrites the shared
     * min/max fields.
     */
    private LatLng getPolygonCenterPoint(List<LatLng> polygonPointsList) {
        LatLng centerLatLng = new LatLng(0, 0);
        if (polygonPointsList.size() > 0) {
            minLat = polygonPointsList.get(0).latitude;
            maxLat = polygonPointsList.get(0).latitude;
            minLong = polygonPointsList.get(0).longitude;
            maxLong = polygonPointsList.get(0).longitude;

            for (LatLng point : polygonPointsList) {
                if (point.latitude < minLat) {
                    minLat = point.latitude;
                }
                if (point.latitude > maxLat) {
                    maxLat = point.latitude;
                }
                if (point.longitude < minLong) {
                    minLong = point.longitude;
                }
                if (point.longitude > maxLong) {
                    maxLong = point.longitude;
                }
            }

            centerLatLng = new LatLng((minLat + maxLat) / 2, (minLong + maxLong) / 2);
        }
        return centerLatLng;
    }

    /**
     * Converts the coordinate to screen pixels, which the click handlers use as the toast's x and
     * y offsets.
     */
    private Point getToastPosition(LatLng latLng) {
        return googleMap.getProjection().toScreenLocation(latLng);
    }

    /**
     * Creates a new map fragment. The map-type button stays hidden and mapLoaded stays false until
     * onMapLoaded fires. A failure in MapsInitializer is only printed.
     */
    private void initializeMap() {
        SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
        mapTypeButton.setVisibility(View.GONE);
        mapLoaded = false;
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // All map listeners and the cluster manager are set up in this callback, once the
        // GoogleMap instance exists.
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);

                // Fixed starting target at zoom 8, shown until setMapZoom fits the camera to real
                // data.
                LatLng latLng = new LatLng(46.508178, 24.507334);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(8)
                        .build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                // On every camera move the POIs are reloaded if the overlay is on, and the cars
                // are re-clustered for the new zoom.
                map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        if (poi_active)
                            refreshPOIs();

                        clusterManager.cluster();
                    }
                });

                googleMap.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
                    @Override
                    public void onPolygonClick(Polygon polygon) {
                        // Only polygons drawn by drawPolygons carry a POI tag, so an untagged
                        // polygon is ignored.
                        if (polygon.getTag() != null) {


                            POI poi = (POI) polygon.getTag();

                            View view = getLayoutInflater().inflate(R.layout.info_window, null);

                            TextView name = view.findViewById(R.id.name);
                            TextView description = view.findViewById(R.id.description);
                            TextView area = view.findViewById(R.id.area);
                            TextView statusname = view.findViewById(R.id.statusname);

                            name.setText(poi.name);
                            description.setText(poi.description);
                            // poi.area is shown in km2 from 1 upward, in hectares from 0.001 and
                            // in square metres below that. Example: 0.05 becomes 5 ha (times 100),
                            // and 0.0004 becomes 400 m2 (times 1,000,000).
                            if (poi.area >= 1)
                                area.setText(MultiTool.round(poi.area, 2) + "km2");
                            else {
                                if (poi.area >= 0.001)
                                    area.setText(MultiTool.round(poi.area * 100, 2) + "ha");
                                else
                                    area.setText((int) MultiTool.round(poi.area * 1000000, 0) + "m2");
                            }

                            // An empty status name hides its row instead of leaving a blank line.
                            if (poi.poiStatusName.length() == 0)
                                statusname.setVisibility(View.GONE);
                            else
                                statusname.setText(poi.poiStatusName);

                            // The toast uses the info_window view and is placed with top-left
                            // gravity at the polygon's bounding-box centre, so it appears over the
                            // tapped shape.
                            Toast toast = new Toast(getActivity());
                            Point point = getToastPosition(getPolygonCenterPoint(polygon.getPoints()));
                            toast.setGravity(Gravity.TOP | Gravity.LEFT, point.x, point.y);
                            toast.setView(view);
                            toast.setDuration(Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }

                });

                googleMap.setOnCircleClickListener(new GoogleMap.OnCircleClickListener() {
                    @Override
                    public void onCircleClick(Circle circle) {
                        if (circle.getTag() != null) {
                            POI poi = (POI) circle.getTag();
                            View view = getLayoutInflater().inflate(R.layout.info_window, null);

                            TextView name = view.findViewById(R.id.name);
                            TextView description = view.findViewById(R.id.description);
                            TextView area = view.findViewById(R.id.area);
                            TextView statusname = view.findViewById(R.id.statusname);

                            name.setText(poi.name);
                            description.setText(poi.description);
                            if (poi.area >= 1)
                                area.setText(MultiTool.round(poi.area, 2) + "km2");
                            else {
                                if (poi.area >= 0.001)
                                    area.setText(MultiTool.round(poi.area * 100, 2) + "ha");
                                else
                                    area.setText((int) MultiTool.round(poi.area * 1000000, 0) + "m2");
                            }

                            if (poi.poiStatusName.length() == 0)
                                statusname.setVisibility(View.GONE);
                            else
                                statusname.setText(poi.poiStatusName);

                            Toast toast = new Toast(getActivity());
                            // Circles anchor the toast at their centre rather than at a computed
                            // midpoint.
                            Point point = getToastPosition(circle.getCenter());
                            toast.setGravity(Gravity.TOP | Gravity.LEFT, point.x, point.y);
                            toast.setView(view);
                            toast.setDuration(Toast.LENGTH_LONG);
                            toast.show();
                        }

                    }
                });
                // CarRenderer draws the cluster items, which carry their own bitmaps built in
                // addMarker.
                clusterManager = new ClusterManager<>(context, googleMap);
                clusterManager.setRenderer(new CarRenderer(context, googleMap,
                        clusterManager));


                // A tap on a car starts getAvailableDataSeries with vehicle id, measurement id,
                // licence plate and speed, in that order; doInBackground reads them by index 0 to
                // 3. Returning false lets the map's default marker handling go on after this
                // listener.
                clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<CarClusterItem>() {
                    @Override
                    public boolean onClusterItemClick(CarClusterItem clusterItem) {

                        if (ConnectionDetector.isConnectingToInternet(context)) {
                            new getAvailableDataSeries()
                                    .execute(new String[]{"" + clusterItem.getVehicleId(),
                                            clusterItem.getMeasurementId(), clusterItem.getLicensePlate(), clusterItem.getSpeed()});
                        } else
                            Toast.makeText(context, R.string.interneterror, Toast.LENGTH_SHORT).show();

                        return false;
                    }
                });

                // The cluster manager receives the map's marker clicks, which is how the cluster
                // item listener above is reached.
                googleMap.setOnMarkerClickListener(clusterManager);

                // The roads observer is registered only after the map has loaded, and it draws
                // only while mapLoaded is true. refreshLive then starts the fetch whose result
                // reaches that observer.
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @SuppressLint("FragmentLiveDataObserve")
                    @Override
                    public void onMapLoaded() {
                        liveMapViewModel.observableRoads.observe(LiveGoogleMapFragment.this, new androidx.lifecycle.Observer<ArrayList<Road>>() {
                            @SuppressLint("FragmentLiveDataObserve")
                            @Override
                            public void onChanged(@Nullable ArrayList<Road> roads) {
                                if (mapLoaded) {
                                    if (roads != null)
                                        drawRoads2(roads);
                                }
                            }
                        });
                        // The action menu is shown only from here, once the map can serve its
                        // buttons.
                        floatingActionMenu.setVisibility(View.VISIBLE);

                        mapLoaded = true;
                        refreshLive();
                        mapTypeButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        // Puts the new map fragment into the mapView container; that is what makes getMapAsync
        // deliver its callback.
        getChildFragmentManager().beginTransaction().replace(R.id.mapView, supportMapFragment).commit();

    }

    /**
     * Parses the live-data array into roads. Entries without both cLat and cLon are skipped. The
     * rest take their track from TH_[0].Points and their vehicle data from V_. A missing required
     * key throws JSONException, which stops the parse before postValue.
     */
    private void jsonParser(String json) throws JSONException {
        JSONArray jsonArray = new JSONArray(json);
        roads.clear();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            Road road = new Road();
            LatLng carPosition = new LatLng(0, 0);

            if (jsonObject.has("cLat") && jsonObject.has("cLon")) {

                // A missing mId is stored as "0" rather than failing the entry.
                road.setMeasurementId(!jsonObject.has("mId") ? "0" : jsonObject.getString("mId"));
                road.setSpeed(jsonObject.getDouble("cs"));
                // Each point's Id is kept with its position as an analysis position, alongside the
                // plain track position.
                JSONArray posisions = ((JSONObject) jsonObject.getJSONArray("TH_").get(0)).getJSONArray("Points");

                for (int j = 0, len = posisions.length(); j < len; j++) {
                    JSONObject tempPoint = posisions.getJSONObject(j);
                    LatLng position = new LatLng(tempPoint.getDouble("Latitude"), tempPoint.getDouble("Longitude"));
                    long idMeas = tempPoint.getLong("Id");
                    road.addAnalysisPosition(new Measurement(idMeas, position));
                    road.addPosition(position);


                }
                // Set after the track, because addPosition moves the car position to each point.
                road.setCarposition(new LatLng(jsonObject.getDouble("cLat"), jsonObject.getDouble("cLon")));

                // V_ holds the image name C, the licence plate Lp, the vehicle Id and optionally a
                // status s.
                JSONObject vehicleObject = jsonObject.getJSONObject("V_");
                String image = vehicleObject.getString("C");
                if (vehicleObject.has("s"))
                    road.setStatus(vehicleObject.getInt("s"));

                road.setLicensePlate((vehicleObject.getString("Lp")));
                road.setCarImage(image);
                road.setVehicleId(vehicleObject.getInt("Id"));

                // A missing bearing cb defaults to 0, which the marker bitmap uses for the icon's
                // rotation.
                if (jsonObject.has("cb"))
                    road.setCarBearing(jsonObject.getInt("cb"));
                else
                    road.setCarBearing(0);
                // The status saved in the car table replaces any status set from V_ above, so the
                // marker shows the status stored by getVehicleStatuses.
                road.setStatus(carDao.getCar(road.getVehicleId()).getStatus());

                roads.add(road);

            }
        }

        // postValue hands the list to the main thread, where the observer set in onMapLoaded calls
        // drawRoads2.
        liveMapViewModel.observableRoads.postValue(roads);
    }

    /**
     * Keeps the series whose numeric Value has an entry in Constants.measurementTypes, skips codes
     * "i" and "s", and gives each kept type the server's MeasurementTitle as its text. Values with
     * no entry are dropped.
     */
    private ArrayList<MeasurementType> jsonParserAvailableDataSeries(String json) throws JSONException {

        ArrayList<MeasurementType> measurementTypes = new ArrayList<>();
        JSONArray jsonArray = new JSONArray(json);
        for (int i = 0, len = jsonArray.length(); i < len; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            String measurementTitle = jsonObject.getString("MeasurementTitle");
            // The same Value is the lookup key here and, as type.value, a bit that
            // getAvailableDataSeries ORs into the request mask.
            long val = jsonObject.getLong("Value");

            MeasurementType measurementType = Constants.measurementTypes.get(val);

            if (measurementType != null) {
                if ((!measurementType.code.equals("i")) && (!measurementType.code.equals("s"))) {
                    measurementType.text = measurementTitle;
                    measurementTypes.add(measurementType);
                }
            }
        }
        return measurementTypes;
    }

    /**
     * With isOn true it shows the touch overlay and detaches the POI button's listener, so the
     * overlay cannot be toggled while POIs load. With false it hides the overlay and attaches a
     * listener that behaves like the one set in onViewCreated.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void lockMap(boolean isOn) {
        if (isOn) {
            mapTouch.setVisibility(View.VISIBLE);
            poiButton.setOnClickListener(null);
        } else {
            mapTouch.setVisibility(View.GONE);
            poiButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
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
        }

    }

    /**
     * Shows the progress bar, locks the map, and subscribes to the timer; drawPolygons runs when
     * the five ticks end, about five seconds later. Each call starts its own timer run, so every
     * camera move while POIs are on adds one more redraw.
     */
    private void refreshPOIs() {


        mapProgress.setVisibility(View.VISIBLE);//Enable progressbar
        lockMap(true);

        // Polygons are drawn once the timer completes
        poiTimer.subscribe(new Observer() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Object o) {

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
     * Removes each shape from the map, picking circle or polygon by the POI's type, then empties
     * the list so later draws start fresh.
     */
    private void removePolygons() {
        for (CustomGooglePolygon customGooglePolygon : poi_poligons) {
            if (customGooglePolygon.poi.type == POI.CIRCLE)
                customGooglePolygon.circle.remove();
            else
                customGooglePolygon.polygon.remove();
        }
        poi_poligons.clear();
    }

    /**
     * Removes the track lines from the map and forgets them; car markers are cleared separately
     * through the cluster manager.
     */
    private void removeRoads() {

        for (Polyline line : polylines) {
            line.remove();
        }
        polylines.clear();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_google_map, container, false);
    }

    /**
     * Stops location updates while the fragment is paused; onResume starts a new tracker if the
     * own location is still shown.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (gps != null) {
            gps.stopUsingGPS();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mylocation_shown) {
            gps = new GPSTracker(context, handler);
        }
    }

    /**
     * Binds the views, loads the cars and builds the lists used by drawing. The map is created
     * only when at least one car is stored; otherwise the empty view with the no-vehicle message
     * is shown. It also wires the buttons and creates the view model and the POI timer.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mapTouch = getView().findViewById(R.id.map_touch);

        coordinatorLayout = getView().findViewById(R.id.coordinatorlayout);
        floatingActionMenu = getView().findViewById(R.id.menu);
        poiButton = getView().findViewById(R.id.fab_poi);
        positionButton = getView().findViewById(R.id.fab_my_position);
        content = getView().findViewById(R.id.content);
        mapProgress = getView().findViewById(R.id.mapprogress);
        emptyContent = getView().findViewById(R.id.empty_content);
        mapTypeButton = getView().findViewById(R.id.map_type_button);

        cars = new ArrayList<>();
        carDao = CarDao.initializeInstance(context);
        cars.addAll(carDao.getAllCar());

        geoPoints = new ArrayList<>();
        markers = new ArrayList<>();
        roads = new ArrayList<>();

        myApplication = (MyApplication) context.getApplicationContext();

        // Created here because removePolygons and drawPolygons iterate it.
        poi_poligons = new ArrayList<>();


        if (cars.size() > 0) {
            emptyContent.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            initializeMap();
        } else {
            View button = getView().findViewById(R.id.no_vehicle_selected_view);
            button.setVisibility(View.VISIBLE);

            emptyContent.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
        }


        // Toggles the POI overlay: switching on starts a reload and swaps the icon and label,
        // switching off removes every POI shape. The menu is closed either way.
        poiButton.setOnClickListener(
                new View.OnClickListener() {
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
                }
        );

        // Toggles the own-location display. Showing it needs fine-location permission and a
        // tracker that can get a location; otherwise an alert is shown and the flag stays false.
        positionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                floatingActionMenu.close(false);
                double latitude;
                double longitude;

                if (!mylocation_shown) {
                    gps = new GPSTracker(context, handler);


                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                        if (gps.canGetLocation()) {
                            createSnackBar();
                            mylocation_shown = true;
                            positionButton.setImageResource(R.drawable.ic_location_off);
                            positionButton.setLabelText(getString(R.string.hide_my_position));

                            latitude = gps.getLatitude();
                            longitude = gps.getLongitude();

                            // A fix of exactly (0, 0) is treated as no fix yet; the marker is then
                            // drawn later, when the handler gets arg1 11.
                            if (latitude != 0 || longitude != 0) {
                                LatLng latLng = new LatLng(latitude, longitude);
                                updateMyLocation(latLng, R.drawable.ic_location, true);

                                setMapZoom(geoPoints);

                            }
                            if (snackbar != null)
                                snackbar.dismiss();
                        } else { // can't get location
                            gps.showSettingsAlert();
                            mylocation_shown = false;
                            positionButton.setImageResource(R.drawable.ic_location_on);
                            positionButton.setLabelText(getString(R.string.my_position));
                        }
                    } else
                        gps.showPermissionAlert();
                } else {
                    // Hiding drops the own-location point from geoPoints before the marker is
                    // removed, so the refit covers only the car tracks. LatLng compares by value,
                    // so remove finds the matching entry.
                    mylocation_shown = false;
                    positionButton.setImageResource(R.drawable.ic_location_on);
                    positionButton.setLabelText(getString(R.string.my_position));

                    // Removes the location point added while showing, but only if a marker was drawn.
                    if (myLocationMarker != null) {
                        geoPoints.remove(myLocationMarker.getPosition());
                    }
                    updateMyLocation(null, R.drawable.ic_location, false);
                    setMapZoom(geoPoints);

                    if (gps != null)
                        gps.stopUsingGPS();
                    if (snackbar != null)
                        snackbar.dismiss();
                }

            }
        });

        // The view model is scoped to this fragment, so its roads LiveData survives configuration
        // changes of the view.
        liveMapViewModel = ViewModelProviders.of(this, new EcoViewModelFactory()).get(LiveMapViewModel.class);

        // Emits ticks 0 to 4 one second apart and then completes; refreshPOIs waits only for that
        // completion.
        poiTimer = Observable.interval(1, TimeUnit.SECONDS)
                .take(5)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread());

        mapTouch.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // Must exist before the first drawRoads2 call, which removes and adds lines through it.
        polylines = new ArrayList<>();

        // Switches between normal and hybrid map types. The label names the type the next tap will
        // switch to. The button is hidden in initializeMap and shown in onMapLoaded.
        mapTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    mapTypeButton.setText(R.string.normal);
                } else {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mapTypeButton.setText(R.string.satellite);
                }
            }
        });

    }

    /**
     * Starts the refresh chain: vehicle statuses, then drawRoute, then live data, then jsonParser,
     * then the LiveData observer, then drawRoads2. Without a connection only a toast is shown.
     */
    public void refreshLive() {
        if (ConnectionDetector.isConnectingToInternet(context)) {

            new getVehicleStatuses().execute();

        } else {
            Toast toast = Toast.makeText(context,
                    R.string.interneterror, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Sets the map up if the view was made with no cars and cars are stored now; otherwise does
     * nothing until the map has loaded. Then it reloads the cars and either refreshes the live
     * data or shows the empty view.
     */
    public void reload() {
        // Checking that content is not visible keeps a second call from creating another map while
        // the first is still loading.
        if (!mapLoaded && content.getVisibility() != View.VISIBLE && carDao.getAllCar().size() > 0) {
            emptyContent.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            initializeMap();
        }
        if (mapLoaded) {
            cars.clear();
            cars.addAll(carDao.getAllCar());

            if (cars.size() > 0) {
                emptyContent.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
                refreshLive();
            } else {
                View button = getView().findViewById(R.id.no_vehicle_selected_view);
                button.setVisibility(View.VISIBLE);

                emptyContent.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Fits the camera to the points' bounding box, padded on each side by 20% of its span plus
     * 0.005 degrees. Example: latitudes 46.0 to 46.1 get 0.025 of padding, giving 45.975 to
     * 46.125. A single point gives a box 0.01 degrees across. It does nothing before the map loads
     * or for an empty list.
     */
    public void setMapZoom(ArrayList<LatLng> latLngArrayList) {
        if (mapLoaded && latLngArrayList.size() > 0) {

            minLat = latLngArrayList.get(0).latitude;
            maxLat = latLngArrayList.get(0).latitude;
            minLong = latLngArrayList.get(0).longitude;
            maxLong = latLngArrayList.get(0).longitude;

            for (LatLng point : latLngArrayList) {
                if (point.latitude < minLat) {
                    minLat = point.latitude;
                }
                if (point.latitude > maxLat) {
                    maxLat = point.latitude;
                }
                if (point.longitude < minLong) {
                    minLong = point.longitude;
                }
                if (point.longitude > maxLong) {
                    maxLong = point.longitude;
                }
            }

            double latPadding = (maxLat - minLat) * .20 + .005;
            minLat = minLat - latPadding;
            maxLat = maxLat + latPadding;

            double longPadding = (maxLong - minLong) * .20 + .005;
            minLong = minLong - longPadding;
            maxLong = maxLong + longPadding;

            LatLng sw = new LatLng(minLat, minLong);
            LatLng se = new LatLng(minLat, maxLong);
            LatLng nw = new LatLng(maxLat, minLong);
            LatLng ne = new LatLng(maxLat, maxLong);

            // Only the southwest and northeast corners build the bounds; the camera keeps a
            // 10-pixel margin inside the view.
            LatLngBounds bounds = new LatLngBounds(sw, ne);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
        }
    }

    /**
     * Builds the marker bitmap from the drawable id, the road's bearing, status and licence plate.
     * Adds a cluster item that also carries the measurement id, vehicle id and speed as text,
     * which the marker-click listener passes on.
     */
    public void addMarker(LatLng latLng, int crc, Road road) {

        Bitmap icon = MultiTool.getMarkerBitmap(context, crc, road.getCarBearing(), road.getStatus(), road.getLicensePlate());

        clusterManager.addItem(new CarClusterItem(icon, latLng, road.getMeasurementId(), road.getVehicleId(), road.getLicensePlate(), "" + road.getSpeed()));

    }

    /**
     * With show true, it keeps the screen on and replaces the previous marker and its geoPoints
     * entry with one at latLng. latLng must be non-null in that case. With show false, it clears
     * the keep-screen-on flag and removes the marker, but leaves geoPoints to the caller.
     */
    public void updateMyLocation(LatLng latLng, int crc, boolean show) {

        if (show) {
            // The cast fails if the context is not an Activity; the exception is ignored and only
            // the screen flag is skipped.
            try {
                ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception ignored) {

            }
            // Removes the previous location point from geoPoints and replaces it with the new one.
            if (myLocationMarker != null) {
                geoPoints.remove(myLocationMarker.getPosition());
                myLocationMarker.remove();
            }


            myLocationMarker = googleMap.addMarker(new MarkerOptions().
                    position(latLng));

            myLocationMarker.setIcon(BitmapDescriptorFactory.fromResource(crc));

            geoPoints.add(latLng);

        } else {
            try {
                ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception ignored) {
            }
            if (myLocationMarker != null) {
                myLocationMarker.remove();
            }
            myLocationMarker = null;
        }
    }

    /**
     * Shows a non-cancelable dialog with the licence plate, date and location, then rows for
     * latitude, longitude and speed with the unit from UnitTools, then one row per data series
     * that has a value. It closes only through the OK button.
     */
    public void carDialog(MeasurementInfo measurementInfo) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = new LinearLayout(context);
        LinearLayout carDetailDialog = (LinearLayout) inflater.inflate(R.layout.car_detail_dialog, null);
        ((MyTextView)carDetailDialog.findViewById(R.id.title)).setText(measurementInfo.licensePlate);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout tableLayout = carDetailDialog.findViewById(R.id.table);
        ((MyTextView) carDetailDialog.findViewById(R.id.date_text)).setText(measurementInfo.date);
        carDetailDialog.findViewById(R.id.date_text).setVisibility(View.VISIBLE);
        ((MyTextView) carDetailDialog.findViewById(R.id.nametext)).setText(measurementInfo.location);

        LinearLayout latitudeRow = (LinearLayout) LayoutInflater
                .from(context).inflate(R.layout.car_detail_row, null);
        TextView latitudeText1 = latitudeRow.findViewById(R.id.text1);
        TextView latitudeText2 = latitudeRow.findViewById(R.id.text2);
        latitudeText1.setText(context.getString(R.string.latitude));
        latitudeText2.setText(measurementInfo.latitude + "");
        tableLayout.addView(latitudeRow);

        LinearLayout longitudeRow = (LinearLayout) LayoutInflater
                .from(context).inflate(R.layout.car_detail_row, null);
        TextView longitudeText1 = longitudeRow.findViewById(R.id.text1);
        TextView longitudeText2 = longitudeRow.findViewById(R.id.text2);
        longitudeText1.setText(context.getString(R.string.longitude));
        longitudeText2.setText(measurementInfo.longitude + "");
        tableLayout.addView(longitudeRow);


        LinearLayout speedRow = (LinearLayout) LayoutInflater
                .from(context).inflate(R.layout.car_detail_row, null);
        TextView speedText1 = speedRow.findViewById(R.id.text1);
        TextView speedText2 = speedRow.findViewById(R.id.text2);
        speedText1.setText(context.getString(R.string.speed));
        speedText2.setText(measurementInfo.speed + " " + UnitTools.getSpeedUnit());
        tableLayout.addView(speedRow);


        for (MeasurementType measurementType : measurementInfo.data) {
            // -999999 marks a series whose code was missing or null in the measurement response,
            // as set in getAvailableDataSeries; those rows are skipped.
            if (measurementType.getNumeric_value() != -999999) {

                LinearLayout dataRow = (LinearLayout) LayoutInflater
                        .from(context).inflate(R.layout.car_detail_row, null);
                TextView dataText1 = dataRow.findViewById(R.id.text1);
                TextView dataText2 = dataRow.findViewById(R.id.text2);

                dataText1.setText(measurementType.text);
                // Uses one decimal in the default locale, so 12.345 shows as "12.3", with a comma
                // as separator in locales that use one.
                dataText2.setText(String.format("%.1f", measurementType.getNumeric_value()) + " " + measurementType.unit);
                tableLayout.addView(dataRow);
            }
        }
        alertDialog.setView(carDetailDialog);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        Dialog dialog = alertDialog.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Refreshes car statuses from the server, then starts drawRoute. onPreExecute takes a snapshot
     * of the car table on the main thread, and the background step only reads that snapshot.
     */
    private class getVehicleStatuses extends AsyncTask<Integer, Boolean, String> {
        MyDialog progressDialog;
        ArrayList carList;

        @Override
        protected String doInBackground(Integer... days) {

            String ids = "";


            for (int i = 0; i < carList.size(); i++) {
                ids = ids + ((Car) carList.get(i)).getServerId() + ",";
            }

            // Removes the trailing comma; with no cars the list stays empty.
            if (ids.endsWith(",")) {
                ids = ids.substring(0, ids.length() - 1);
            }

            List<NameValuePair> values = new ArrayList<>(1);
            values.add(new BasicNameValuePair("vehicleIdList", ids));

            return HttpRequests.getData(context, myApplication.link + "/Live/GetVehicleStatusList?", values);
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            // Maps vehicle id "i" to status "s". A parse error is only printed and leaves the map
            // empty, and drawRoute still runs.
            HashMap<Integer, Integer> vehicles = new HashMap<>();

            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    int vehicleId = jsonObject.getInt("i");
                    int vehicleStatus = jsonObject.getInt("s");
                    vehicles.put(vehicleId, vehicleStatus);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // When any status came back, every car in the snapshot is written back, and only those
            // present in the response get a new status.
            if (!vehicles.isEmpty())
                for (Car car : ((ArrayList<Car>) carList)) {
                    if (vehicles.containsKey(car.getServerId()))
                        car.setStatus(vehicles.get(car.getServerId()));
                    carDao.updateCar(car);
                }
            if (progressDialog.isShowing()) progressDialog.dismiss();
            // The live-data request is sent only after statuses are saved, because jsonParser
            // reads each car's status from the DAO.
            drawRoute();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new MyDialog(context);
            progressDialog.show();
            carList = new ArrayList<>();
            carList.addAll(carDao.getAllCar());
        }
    }

    /**
     * Fetches live data off the main thread and hands the response to jsonParser on the main
     * thread. A parse failure is only printed, and the view model is not updated.
     */
    private class getLiveData extends AsyncTask<List<NameValuePair>, Boolean, String> {
        MyDialog progressDialog;

        @Override
        protected String doInBackground(List<NameValuePair>... values) {
            return HttpRequests.getData(context, myApplication.link + "/Live/GetLiveData?", values[0]);
        }

        @Override
        protected void onPostExecute(String json) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            try {
                jsonParser(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new MyDialog(context);
            progressDialog.show();
        }

    }

    /**
     * Runs two requests for a tapped car: the series it may show, then its measurement for those
     * series. strings holds vehicle id, measurement id, licence plate and speed. Returns null on a
     * JSON error, in which case no dialog appears.
     */
    private class getAvailableDataSeries extends AsyncTask<String, Boolean, MeasurementInfo> {
        MyDialog progressDialog;

        @Override
        protected MeasurementInfo doInBackground(String... strings) {

            long requestedMeasurementType = 0;


            List<NameValuePair> paramsData = new ArrayList<>(1);
            paramsData.add(new BasicNameValuePair("vehicleId", "" + strings[0]));
            paramsData.add(new BasicNameValuePair("allowedSeriesKey", "MapSeriesRights"));

            String json = HttpRequests.getData(context, myApplication.link + "/Analysis/GetAvailableDataSeries?", paramsData);

            try {
                ArrayList<MeasurementType> measurementTypes = jsonParserAvailableDataSeries(json);
                for (MeasurementType type : measurementTypes) {
                    // The requested series form a bitmask of their values. Example: series 1, 4
                    // and 8 give 13.
                    requestedMeasurementType = requestedMeasurementType | type.value;
                }

                MeasurementInfo measurementInfo = new MeasurementInfo();

                List<NameValuePair> data = new ArrayList<>(1);
                data.add(new BasicNameValuePair("id", "" + strings[1]));
                data.add(new BasicNameValuePair("requestedMeasurementType", "" + requestedMeasurementType));
                data.add(new BasicNameValuePair("resolveLocation", "true"));
                data.add(new BasicNameValuePair("vehicleId", "" + strings[0]));

                String response = HttpRequests.getData(context, myApplication.link + "/Home/GetMeasurement?", data);
                JSONObject jsonValues = new JSONObject(response);
                for (MeasurementType measurementType : measurementTypes) {
                    // A code missing from the response or set to null gets the -999999 marker,
                    // which carDialog uses to skip that row.
                    if ((!jsonValues.has(measurementType.code)) || (jsonValues.isNull(measurementType.code))) {

                        measurementType.setNumeric_value(-999999);

                    } else {
                        measurementType.setNumeric_value(jsonValues.getDouble(measurementType.code));
                    }
                }

                // Location "l", date "d" and the lat/lon pair are optional; when absent the fields
                // keep MeasurementInfo's defaults.
                if (jsonValues.has("l"))
                    measurementInfo.location = jsonValues.getString("l");

                if (jsonValues.has("d"))
                    measurementInfo.date = jsonValues.getString("d");

                if (jsonValues.has("lat") && jsonValues.has("lon")) {
                    measurementInfo.latitude = jsonValues.getDouble("lat");
                    measurementInfo.longitude = jsonValues.getDouble("lon");
                }
                measurementInfo.data = measurementTypes;
                // Licence plate and speed come from the tapped cluster item, not from the
                // measurement response.
                measurementInfo.licensePlate = strings[2];
                measurementInfo.speed = strings[3];
                return measurementInfo;

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(MeasurementInfo measurementInfo) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            if (measurementInfo != null)
                carDialog(measurementInfo);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new MyDialog(context);
            progressDialog.show();
        }
    }
}
