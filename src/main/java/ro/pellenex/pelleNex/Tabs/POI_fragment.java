/*
 * Shows a searchable list of points of interest read from the local database and, when one is
 * tapped, an osmdroid map that draws its circle or polygon area with an optional live-location
 * marker and a line and distance to the area. Server data arrives through getPOIs_Paged, which
 * parses each page into POI rows and polygon-vertex rows through PoiPagedJsonParser, then reloads
 * the list and downloads pattern images for the stored pattern types. showHide and hideMap switch
 * between the list and map containers. geoPoints holds two bounding corners per drawn area plus,
 * while shown, the user's location as its last entry, and setMapZoom fits the map to it.
 * GPSTracker posts location messages to the handler, which moves the marker through updateLoc;
 * selectedPOI must be set before showHide or updateLoc runs.
 */
package ro.pellenex.pelleNex.Tabs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.Polygon;

import ro.pellenex.pelleNex.CustomFonts.MyEditText;
import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.Database.DAO.POI_DAO;
import ro.pellenex.pelleNex.Database.DAO.POI_DescriptionDAO;
import ro.pellenex.pelleNex.Database.DAO.PatternDAO;
import ro.pellenex.pelleNex.Database.Types.POI;
import ro.pellenex.pelleNex.Database.Types.POI_Description;
import ro.pellenex.pelleNex.Database.Types.Pattern;
import ro.pellenex.pelleNex.Dialog.MyDialog;
import ro.pellenex.pelleNex.Listadapters.POI_List_Adapter;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.ConnectionDetector;
import ro.pellenex.pelleNex.Tools.CustomMarker;
import ro.pellenex.pelleNex.Tools.DateUtils;
import ro.pellenex.pelleNex.Tools.EcoLog;
import ro.pellenex.pelleNex.Tools.GPSTracker;
import ro.pellenex.pelleNex.Tools.HttpReq;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.Tools.MultiTool;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.Tools.TexturedPolygon;

/**
 * Handles clicks for the location button, search button and cancel button; the ids are matched in
 * onClick.
 */
public class POI_fragment extends Fragment implements View.OnClickListener {
    /**
     * Codes carried in Message.arg1; the handler below switches on them and is passed to every
     * GPSTracker created here.
     */
    public static final int GPS_CONNECTED = 13;
    public static final int LOCATION_CHANGED = 11;
    public static final int NO_GPS = 12;
    private static final String TAG = "POI_Fragment";
    /**
     * Receives location and connection messages from GPSTracker; unknown codes and NO_GPS cause no
     * action.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case LOCATION_CHANGED:
                    // Builds a point from the tracker's latest reading; updateLoc replaces the
                    // previous marker and appends this point to geoPoints, so the zoom then covers
                    // the area and the new position.
                    GeoPoint myPoint = new GeoPoint(gps.getLatitude(), gps.getLongitude());
                    Log.d(TAG, "LocationChanged " + gps.getLatitude() + " " + gps.getLongitude());
                    updateLoc(myPoint, R.drawable.ic_location, true);
                    setMapZoom(geoPoints);
                    setMapZoom(geoPoints);
                    break;
                case NO_GPS:
                    break;
                case GPS_CONNECTED:
                    // The snackbar exists only if createSnackBar ran while the map was visible,
                    // hence the null check.
                    if (snackbar != null) snackbar.dismiss();
                    break;
                default:
            }
        }
    };
    /**
     * Context stored in onAttach; it is used for DAOs, dialogs and preferences, and is cast to
     * Activity for window flags and focus.
     */
    private Context activity;
    private ListView poiList;
    /**
     * Backing list of poi_list_adapter; it is cleared and refilled in place so the adapter keeps
     * the same reference.
     */
    private ArrayList<POI> pois;
    private POI_List_Adapter poi_list_adapter;
    /**
     * Overlay added in drawPolygon; waitAndZoom returns it from its background step.
     */
    private PathOverlay mapOverlays;
    private FrameLayout mapConatiner;
    private FrameLayout listContainer;
    /**
     * Zoom points: drawPolygon adds two bounding corners per POI, and updateLoc keeps the user's
     * position as the last element while it is shown.
     */
    private ArrayList<GeoPoint> geoPoints;
    private FloatingActionButton mypositionButton;
    /**
     * Toggle state of the location button; also read in onResume to restart tracking.
     */
    private boolean mylocation_shown = false;
    private Marker myLocationMarker;
    private GPSTracker gps;
    private POI_DAO poiDao;
    private POI_DescriptionDAO poi_descriptionDAO;
    /**
     * Red line from the nearest area point to the user's position, replaced on each updateLoc
     * call.
     */
    private PathOverlay myPath;
    /**
     * POI tapped in the list; showHide and updateLoc dereference it, so it must be set before
     * either runs.
     */
    private POI selectedPOI;
    private MyTextView distanceText;
    private MyApplication myApplication;
    private MyEditText searchText;
    private LinearLayout cancelButton, searchButton;
    private Snackbar snackbar;
    /**
     * Bounds computed by setMapZoom for the last zoom.
     */
    private double minLat = 0, minLong = 0, maxLat = 0, maxLong = 0;
    private CoordinatorLayout coordinatorLayout;
    private MyTextView poiNameText, poiDescriotionText, poiAreaText, noResultText;
    private LinearLayout poiTypeLayout;
    private ImageView poiTypeImage;
    private PatternDAO patternDAO;
    private Preferences preferences;
    private HttpReq httpreq;
    private MapView mapView;

    /**
     * Replaces all stored POIs and vertices with the response contents. Both tables are emptied
     * before parsing starts, so a JSONException anywhere in the response leaves them empty with
     * nothing inserted.
     */
    private void POI_JSON_parser(String res) {
        try {
            poiDao.deleteAllPOI();
            poi_descriptionDAO.delete_all_POI_Description();
            JSONObject jobject = new JSONObject(res);
            // Each element of Items is one POI; keys map as i server id, n name, d description, a
            // area, ca and co center, c status color, psn status name, pt type, r radius, a1, a2,
            // o1, o2 bounding box.
            JSONArray jarray = jobject.getJSONArray("Items");
            POI poi;
            ArrayList<POI> pois = new ArrayList<>();
            ArrayList<POI_Description> pois_decription = new ArrayList<>();
            for (int i = 0; i < jarray.length(); i++) {
                JSONObject json = (JSONObject) jarray.get(i);
                poi = new POI();
                poi.serverId = json.getInt("i");
                poi.name = json.getString("n");
                // A JSON null description is stored as an empty string so the text views never
                // receive null.
                if (json.isNull("d")) {
                    poi.description = "";
                } else {
                    poi.description = json.getString("d");
                }
                poi.area = json.getDouble("a");
                poi.latitude = json.getDouble("ca");
                poi.longitude = json.getDouble("co");
                poi.poiStatusColor = json.getString("c");
                poi.poiStatusName = json.getString("psn");
                poi.type = json.getInt("pt");
                poi.radius = json.getInt("r");
                poi.latitude_1 = json.getDouble("a1");
                poi.latitude_2 = json.getDouble("a2");
                poi.longitude_1 = json.getDouble("o1");
                poi.longitude_2 = json.getDouble("o2");
                // pa is optional; a value that is not an int is logged and the POI keeps its
                // default pattern.
                if (json.has("pa") && !json.isNull("pa"))
                    try {
                        poi.pattern = json.getInt("pa");
                    } catch (Exception e) {
                        Log.e(TAG, "invalid int " + json.get("pa").toString());
                    }
                if (json.has("pr") && !json.isNull("pr"))
                    poi.progress = json.getDouble("pr");

                pois.add(poi);

                // cp lists the vertices, each with a latitude under a and longitude under o; they
                // are linked to the POI by serverId. A POI without cp throws and aborts the whole
                // parse.
                JSONArray polygon_cord = json.getJSONArray("cp");
                for (int j = 0; j < polygon_cord.length(); j++) {
                    JSONObject json_decription = (JSONObject) polygon_cord.get(j);
                    POI_Description poi_description = new POI_Description();
                    poi_description.poiId = poi.serverId;
                    poi_description.latitude = json_decription.getDouble("a");
                    poi_description.longitude = json_decription.getDouble("o");
                    pois_decription.add(poi_description);
                }
            }
            poiDao.batchInsert(pois);
            poi_descriptionDAO.bachInsertPOI_Description(pois_decription);
            // Stores the logged-in user as the POI user only after both inserts have run.
            preferences.setPoiUser(preferences.getLoggedInUser());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses one page of POI results and stores them in the database
     *
     * @param res source json object
     * @return number of items in result set
     */
    private int PoiPagedJsonParser(String res) {
        // Declared outside the try so the return below can report how many POIs this page held.
        ArrayList<POI> poiList = new ArrayList<>();
        try {
            JSONArray requestResponse = (new JSONObject(res)).getJSONArray("Items");
            POI poi;
            ArrayList<POI_Description> poiDescriptionList = new ArrayList<>();
            JSONObject jsonObject;

            for (int i = 0; i < requestResponse.length(); i++) {
                jsonObject = (JSONObject) requestResponse.get(i);
                poi = new POI();
                poi.serverId = jsonObject.getInt("i");
                poi.name = jsonObject.getString("n");
                if (jsonObject.isNull("d")) {
                    poi.description = "";
                } else {
                    poi.description = jsonObject.getString("d");
                }
                poi.area = jsonObject.getDouble("a");
                poi.latitude = jsonObject.getDouble("ca");
                poi.longitude = jsonObject.getDouble("co");
                poi.poiStatusColor = jsonObject.getString("c");
                poi.poiStatusName = jsonObject.getString("psn");
                poi.type = jsonObject.getInt("pt");
                poi.radius = jsonObject.getInt("r");
                poi.latitude_1 = jsonObject.getDouble("a1");
                poi.latitude_2 = jsonObject.getDouble("a2");
                poi.longitude_1 = jsonObject.getDouble("o1");
                poi.longitude_2 = jsonObject.getDouble("o2");
                if (jsonObject.has("pa") && !jsonObject.isNull("pa")) {
                    try {
                        poi.pattern = jsonObject.getInt("pa");
                    } catch (Exception e) {
                        Log.e(TAG, "invalid int " + jsonObject.get("pa").toString());
                    }
                }
                if (jsonObject.has("pr") && !jsonObject.isNull("pr"))
                    poi.progress = jsonObject.getDouble("pr");

                poiList.add(poi);

                JSONArray polygon_cord = jsonObject.getJSONArray("cp");
                for (int j = 0; j < polygon_cord.length(); j++) {
                    JSONObject json_decription = (JSONObject) polygon_cord.get(j);
                    POI_Description poi_description = new POI_Description();
                    poi_description.poiId = poi.serverId;
                    poi_description.latitude = json_decription.getDouble("a");
                    poi_description.longitude = json_decription.getDouble("o");
                    poiDescriptionList.add(poi_description);
                }
            }
            // A stored last-update time above zero means an earlier sync finished; then each
            // received POI's old vertex rows are deleted so the new rows replace them instead of
            // adding to them. On a first load nothing is deleted.
            if (preferences.getPoiLastUpdate() > 0)
                for (POI poi1 : poiList) {
                    poi_descriptionDAO.deletePoiDescriptionByPoiId(poi1.serverId);
                }
            EcoLog.d(TAG, "poiParsed: " + new SimpleDateFormat("HH:mm:ss").format(System.currentTimeMillis()));
            // POIs are inserted before their vertex rows, after all parsing succeeded, so a parse
            // error stores nothing from this page.
            poiDao.batchInsert(poiList);
            poi_descriptionDAO.bachInsertPOI_Description(poiDescriptionList);
            preferences.setPoiUser(preferences.getLoggedInUser());
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
        // If a JSONException occurs, nothing is stored and -1 is returned. A count under 500 ends
        // paging in getPOIs_Paged.
        return poiList.size();
    }

    /**
     * Places a text marker showing progress as a whole percent; the int cast truncates, so 42.7 is
     * shown as 42%.
     */
    private void addTextToPolygon(POI poi) {
        CustomMarker customMarker = new CustomMarker(mapView, (int) poi.progress + "%");
        Double latitude, longitude;
        if (poi.type == POI.POLYGON) {
            // For a polygon the label sits at the middle of the bounding box, for example
            // latitudes 46.6 and 46.4 give 46.5; a circle uses its center.
            latitude = (poi.getLatitude_1() + poi.getLatitude_2()) / 2;
            longitude = (poi.getLongitude_1() + poi.getLongitude_2()) / 2;
        } else {
            latitude = poi.latitude;
            longitude = poi.longitude;
        }
        GeoPoint center = new GeoPoint(latitude, longitude);
        customMarker.setPosition(center);
        customMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        // Replaces the marker's icon with the invisible_px drawable; the percentage text is handed
        // to CustomMarker in its constructor.
        customMarker.setIcon(getResources().getDrawable(R.drawable.invisible_px));
        mapView.getOverlays().add(customMarker);
    }

    /**
     * Shows the no-GPS notice only while the map is visible; it is dismissed on GPS_CONNECTED,
     * when the location toggle is switched off, and in hideMap and showHide.
     */
    private void createSnackBar() {
        if (mapConatiner.getVisibility() == View.VISIBLE) {
            snackbar = Snackbar.make(coordinatorLayout, "", Snackbar.LENGTH_LONG);
            Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
            // The indefinite duration overrides the LENGTH_LONG given to make, so the bar stays
            // until dismissed.
            snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View snackView = inflater.inflate(R.layout.no_gps_snackbar, null);
            layout.addView(snackView);
            snackbar.show();
        }
    }

    /**
     * Great-circle distance in metres by the haversine formula on a sphere of radius 6 371 000 m.
     * Example: two points 0.001 degree of latitude apart on one meridian give dLat of about
     * 1.745e-5 rad and a result of about 111 m.
     */
    public static float distFrom(Double lat1, double lng1, Double lat2, double lng2) {
        double earthRadius = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        double a = Math.pow(sindLat, 2) + Math.pow(sindLng, 2)
                * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        float dist = (float) (earthRadius * c);
        return dist;
    }

    /**
     * Draws each POI as a filled polygon, collects its bounding corners in geoPoints and labels it
     * with its progress. geoPoints is replaced here, so any location point held before is dropped.
     */
    private void drawPolygon(ArrayList<POI> poiList, boolean isNew) {
        mapOverlays = new PathOverlay(Color.RED, activity);
        mapView.getOverlays().add(mapOverlays);
        geoPoints = new ArrayList<>();
        Polygon polygon;

        try {
            for (POI poi : poiList) {
                // A pattern id of zero or more uses the textured constructor with the status color
                // and pattern; otherwise a plain polygon is drawn.
                if (poi.pattern > -1)
                    polygon = new TexturedPolygon(mapView, activity, true, Color.parseColor(poi.poiStatusColor), poi.pattern);
                else
                    polygon = new TexturedPolygon(mapView);

                List<GeoPoint> points = new ArrayList<>();
                polygon.setFillColor(Color.parseColor(poi.poiStatusColor));
                polygon.setStrokeColor(Color.BLACK);
                polygon.setStrokeWidth(2);

                if (poi.type == POI.CIRCLE) {
                    // osmdroid's pointsAsCircle treats the radius as metres, matching the radius
                    // stored for circle POIs.
                    polygon.setPoints(Polygon.pointsAsCircle(new GeoPoint(poi.getCoordinate().latitude, poi.getCoordinate().longitude), poi.radius));
                    geoPoints.add(poi.getGeopoint_1());
                    geoPoints.add(poi.getGeopoint_2());
                } else {
                    ArrayList<POI_Description> pois_decription = new ArrayList<>();
                    // Vertices are used in the order the DAO returns them, which becomes the
                    // polygon's edge order.
                    pois_decription.addAll(poi_descriptionDAO.getPOI_DescriptionByPOI(poi.serverId));
                    for (POI_Description poi_description : pois_decription)
                        points.add(new GeoPoint(poi_description.getLatitude(), poi_description.getLongitude()));
                    geoPoints.add(poi.getGeopoint_1());
                    geoPoints.add(poi.getGeopoint_2());
                    polygon.setPoints(points);
                }
                mapView.getOverlays().add(polygon);
                // Progress of -1 or below means no label.
                if (poi.progress > -1)
                    addTextToPolygon(poi);
            }
            mapView.invalidate();
        } finally {
            // Runs from finally so the map still zooms to the points collected so far when
            // Color.parseColor rejects a status color string and throws.
            new waitAndZoom().execute();
        }
    }

    /**
     * Returns the area point to draw the path from and writes the distance into distanceText as a
     * side effect. For a polygon this is the nearest stored vertex, not the nearest point on an
     * edge; the polygon must have at least one vertex because element 0 seeds the result.
     */
    private GeoPoint getCloserPoint(POI poi, GeoPoint myLocation) {
        GeoPoint geoPoint = null;
        double distance = Double.MAX_VALUE;
        if (poi.type == POI.POLYGON) {
            ArrayList<POI_Description> pois_decription = new ArrayList<>();
            pois_decription.addAll(poi_descriptionDAO.getPOI_DescriptionByPOI(poi.serverId));
            geoPoint = new GeoPoint(pois_decription.get(0).getLatitude(), pois_decription.get(0).getLongitude());
            for (POI_Description poi_description : pois_decription) {
                double newDistance = distFrom(poi_description.getLatitude(), poi_description.getLongitude(), myLocation.getLatitude(), myLocation.getLongitude());
                if (newDistance < distance) {
                    distance = newDistance;
                    geoPoint = new GeoPoint(poi_description.getLatitude(), poi_description.getLongitude());
                }
            }
        } else {
            geoPoint = new GeoPoint(poi.getCoordinate().latitude, poi.getCoordinate().longitude);
            // For a circle the distance is measured to the edge: 1500 m to the center with radius
            // 200 gives 1300 m, shown in km.
            distance = (double) distFrom(poi.getCoordinate().latitude, poi.getCoordinate().longitude, myLocation.getLatitude(), myLocation.getLongitude()) - poi.getRadius();
        }
        // Values of 1000 m or more are shown in km rounded to two decimals by MultiTool.round,
        // smaller ones as whole metres.
        distanceText.setText(distance >= 1000 ? (MultiTool.round(distance / 1000, 2) + "km") : ((int) MultiTool.round(distance, 0) + "m"));
        return geoPoint;
    }

    /**
     * Any exception is swallowed, including the case where no view has focus and getCurrentFocus
     * returns null.
     */
    private void hideKeyboard() {
        try {
            View view = ((Activity) activity).getCurrentFocus();
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    private void initializeMap() {
        // MAPNIK tiles, pinch zoom without the built-in zoom buttons; the center and zoom level 8
        // set here are only a starting view before drawPolygon zooms to the POI.
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);
        mapView.setDrawingCacheEnabled(true);
        GeoPoint initCoord = new GeoPoint(46.508178, 24.507334);
        mapView.getController().setCenter(initCoord);
        mapView.getController().setZoom(8);
        mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mapView.invalidate();
    }

    /**
     * Cheap bounding-box test first: latitude_2 and longitude_1 act as lower bounds, latitude_1
     * and longitude_2 as upper bounds, inclusive. Only points inside the box get the exact test
     * for the POI's type.
     */
    private boolean isPointInStation(double poi_lat, double poi_long, POI poi) {
        if (poi.getLatitude_2() <= poi_lat && poi.getLongitude_1() <= poi_long && poi.getLatitude_1() >= poi_lat && poi.getLongitude_2() >= poi_long) {
            if (poi.type == POI.POLYGON)
                return IsPointInPolygon(poi_lat, poi_long, poi);
            else return IsPointInCircle(poi);
        }
        return false;
    }

    /**
     * With no POIs the list is hidden and the no-result text shown; the adapter is notified only
     * when there is something to show.
     */
    private void refreshPOIList() {
        if (pois.size() == 0) {
            poiList.setVisibility(View.GONE);
            noResultText.setVisibility(View.VISIBLE);
        } else {
            poiList.setVisibility(View.VISIBLE);
            noResultText.setVisibility(View.GONE);
            poi_list_adapter.notifyDataSetChanged();
        }
    }

    /**
     * Tests the tracker's latest position against the circle; a distance equal to the radius
     * counts as inside. Returns false for any other type.
     */
    public boolean IsPointInCircle(POI poi) {
        if (poi.type != POI.CIRCLE) {
            EcoLog.d(TAG, "IsPointInCircle called for a polygon station");
            return false;
        }
        Location stationLocation = new Location("station");
        stationLocation.setLatitude(poi.getCoordinate().latitude);
        stationLocation.setLongitude(poi.getCoordinate().longitude);
        return distFrom(gps.getLatitude(), gps.getLongitude(), poi.getCoordinate().latitude, poi.getCoordinate().longitude) <= poi.radius;
    }

    /**
     * Ray casting that counts edges crossed south of the point along its longitude; an odd count
     * means inside. Example: square with corners (0,0), (0,2), (2,2), (2,0) as latitude and
     * longitude and point (1,1): only the edge at latitude 0 is crossed below the point, so the
     * result is true. No vertices means false.
     */
    public boolean IsPointInPolygon(double poi_lat, double poi_long, POI poi) {
        if (poi.type != POI.POLYGON) {
            EcoLog.d(TAG, "IsPointInPolygon called for a non polygon station");
            return false;
        }

        // Vertices are read again from the DAO singleton rather than from poi_descriptionDAO.
        ArrayList<POI_Description> points = POI_DescriptionDAO.initializeInstance(activity).getPOI_DescriptionByPOI(poi.serverId);

        // ray casting: toggle for every polygon edge crossed
        int i, j;
        boolean result = false;
        for (i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            // An edge is considered only when its ends lie on opposite sides of the point's
            // longitude; this also keeps the division below from having a zero divisor.
            if ((points.get(i).getLongitude() < poi_long && points.get(j).getLongitude() >= poi_long)
                    || (points.get(j).getLongitude() < poi_long && points.get(i).getLongitude() >= poi_long)) {
                if (points.get(i).getLatitude() <= poi_lat || points.get(j).getLatitude() <= poi_lat) {
                    // Latitude of the edge at the point's longitude by linear interpolation; the
                    // toggle happens only if that crossing is south of the point.
                    if ((points.get(i).getLatitude() + (poi_long - points.get(i).getLongitude()) /
                            (points.get(j).getLongitude() - points.get(i).getLongitude()) *
                            (points.get(j).getLatitude() - points.get(i).getLatitude())) < poi_lat) {
                        result = !result;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Switches from the map back to the list and resets everything the map view started: overlays,
     * zoom points, location toggle, GPS updates, snackbar and the keep-screen-on flag. Returns
     * false and does nothing when the list is already visible.
     */
    public boolean hideMap() {
        if (listContainer.getVisibility() == View.GONE) {
            listContainer.setVisibility(View.VISIBLE);
            mapConatiner.setVisibility(View.GONE);
            mapView.getOverlays().clear();
            geoPoints.clear();
            mypositionButton.setImageResource(R.drawable.ic_location_on);
            distanceText.setVisibility(View.GONE);
            mylocation_shown = false;
            if (gps != null) gps.stopUsingGPS();
            if (snackbar != null) snackbar.dismiss();
            try {
                ((Activity) activity).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(Context activity) {
        // Stored before any view callback so onViewCreated can build its DAOs from it.
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.poibutton:
                // Switching on requires fine-location permission; without it only the permission
                // alert is shown and the toggle stays off. A new tracker is created on each
                // switch-on with this fragment's handler.
                if (!mylocation_shown) {
                    gps = new GPSTracker(activity, handler);
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        if (gps.canGetLocation()) {
                            createSnackBar();
                            mylocation_shown = true;
                            mypositionButton.setImageResource(R.drawable.ic_location_off);
                            double latitude = gps.getLatitude();
                            double longitude = gps.getLongitude();
                            // A latitude and longitude of exactly zero are treated as no position
                            // yet; the marker then waits for the first LOCATION_CHANGED message.
                            if (latitude != 0 || longitude != 0) {
                                GeoPoint lastLocatiopn = new GeoPoint(latitude, longitude);
                                updateLoc(lastLocatiopn, R.drawable.ic_location, true);
                                new waitAndZoom().execute();
                            }
                        } else {
                            gps.showSettingsAlert();
                            mylocation_shown = false;
                            mypositionButton.setImageResource(R.drawable.ic_location_on);
                        }
                        // Shown once permission is granted, whether or not the tracker can get a
                        // location.
                        distanceText.setVisibility(View.VISIBLE);
                    } else gps.showPermissionAlert();
                } else {
                    mylocation_shown = false;
                    mypositionButton.setImageResource(R.drawable.ic_location_on);
                    double latitude = gps.getLatitude();
                    double longitude = gps.getLongitude();
                    // updateLoc appended the position last in geoPoints only if a nonzero position
                    // was drawn, so only then is that last entry removed before the zoom returns
                    // to the area.
                    if (latitude != 0 || longitude != 0) {
                        geoPoints.remove(geoPoints.size() - 1);
                    }
                    updateLoc(null, R.drawable.ic_location, false);
                    distanceText.setVisibility(View.GONE);
                    new waitAndZoom().execute();
                    if (gps != null) gps.stopUsingGPS();
                    if (snackbar != null) snackbar.dismiss();
                }
                break;
            case R.id.poisearch:
                // Filters the list by the typed text and, if the map is open, returns to the list
                // with the overlays cleared.
                pois.clear();
                pois.addAll(poiDao.getAllPOI_by_Text(searchText.getText().toString()));
                refreshPOIList();

                if (mapConatiner.getVisibility() == View.VISIBLE) {
                    showHide();
                    mapView.getOverlays().clear();
                }
                hideKeyboard();
                break;
            case R.id.poicancel:
                // Clears the filter and reloads every stored POI.
                searchText.setText("");
                pois.clear();
                pois.addAll(poiDao.getAllPOI());
                refreshPOIList();

                if (mapConatiner.getVisibility() == View.VISIBLE) {
                    mapView.getOverlays().clear();
                    showHide();
                }
                hideKeyboard();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 1 is the refresh entry handled in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.listactialization)).setIcon(R.drawable.ic_refresh55);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needed so this fragment's onCreateOptionsMenu adds the refresh item.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_poi_fragment, container, false);
        poiList = (ListView) view.findViewById(R.id.poi_list);
        mapView = (MapView) view.findViewById(R.id.map);
        mapConatiner = (FrameLayout) view.findViewById(R.id.mapcontainer);
        listContainer = (FrameLayout) view.findViewById(R.id.listcontainer);
        distanceText = (MyTextView) view.findViewById(R.id.distancetext);
        searchText = (MyEditText) view.findViewById(R.id.poisearchtext);
        searchButton = (LinearLayout) view.findViewById(R.id.poisearch);
        // The three click listeners route to onClick, which matches these view ids.
        searchButton.setOnClickListener(this);
        cancelButton = (LinearLayout) view.findViewById(R.id.poicancel);
        cancelButton.setOnClickListener(this);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorlayout);
        poiNameText = (MyTextView) view.findViewById(R.id.poi_name);
        poiDescriotionText = (MyTextView) view.findViewById(R.id.poi_deswcription);
        poiAreaText = (MyTextView) view.findViewById(R.id.poi_area);
        poiTypeLayout = (LinearLayout) view.findViewById(R.id.poi_type_layout);
        poiTypeImage = (ImageView) view.findViewById(R.id.poi_type);
        mypositionButton = (FloatingActionButton) view.findViewById(R.id.poibutton);
        mypositionButton.setOnClickListener(this);
        noResultText = (MyTextView) view.findViewById(R.id.nopoitext);

        return view;
    }

    @Override
    public void onDetach() {
        // Stops location updates when the fragment leaves its activity.
        if (gps != null)
            gps.stopUsingGPS();
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // Refresh downloads only the changes since the last completed sync, through
                // getPOIs_Paged.
                reloadPOIs();
                break;
            case 2:
                // Draws the current position through updateLoc, which reads selectedPOI, so a POI
                // must have been opened first.
                gps = new GPSTracker(activity, handler);
                if (gps.canGetLocation()) {
                    double latitude = gps.getLatitude();
                    double longitude = gps.getLongitude();
                    GeoPoint myPoint = new GeoPoint(latitude, longitude);
                    updateLoc(myPoint, R.drawable.ic_location, true);
                    geoPoints.add(myPoint);
                    new waitAndZoom().execute();

                } else {
                    gps.showSettingsAlert();
                }
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop stopped the tracker, so a new one is created to resume updates when the toggle
        // was left on.
        if (mylocation_shown) {
            gps = new GPSTracker(activity, handler);
        }
    }

    @Override
    public void onStop() {
        // Stops updates and drops the keep-screen-on flag set by updateLoc; the cast fails if the
        // context is not an Activity, which is only logged.
        if (gps != null)
            gps.stopUsingGPS();
        try {
            ((Activity) activity).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // DAO instances come from initializeInstance with the attached context.
        poiDao = POI_DAO.initializeInstance(activity);
        poi_descriptionDAO = POI_DescriptionDAO.initializeInstance(activity);
        patternDAO = PatternDAO.initializeInstance(activity);

        pois = new ArrayList<>();
        preferences = new Preferences(activity);
        // The list shows stored data immediately; the network is used only when the database holds
        // no POIs.
        pois.addAll(poiDao.getAllPOI());
        poi_list_adapter = new POI_List_Adapter(activity, pois);
        poiList.setAdapter(poi_list_adapter);
        refreshPOIList();


        httpreq = new HttpReq(activity);
        myApplication = (MyApplication) activity.getApplicationContext();

        if (pois.size() == 0) {
            if (ConnectionDetector.isConnectingToInternet(activity))
                new getPOIs_Paged().execute();
            else
                Toast.makeText(activity, R.string.interneterror, Toast.LENGTH_SHORT).show();
        }

        poiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // drawPolygon takes a list, so the tapped POI is wrapped in a one-element list.
                ArrayList<POI> temppois = new ArrayList<>();
                temppois.add(pois.get(position));
                // Set before showHide, which reads its name, description, area, color and type.
                selectedPOI = pois.get(position);
                showHide();

                // try/finally makes the area draw even if map setup throws.
                try {
                    initializeMap();
                } finally {
                    drawPolygon(temppois, false);
                }

            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs the same search as the search button; returning false leaves the key's
                // default handling in place.
                pois.clear();
                pois.addAll(poiDao.getAllPOI_by_Text(searchText.getText().toString()));
                refreshPOIList();

                if (mapConatiner.getVisibility() == View.VISIBLE) {
                    showHide();
                    mapView.getOverlays().clear();
                }
                hideKeyboard();
                return false;
            }
        });
    }

    /**
     * Starts an incremental download when a connection is detected, otherwise shows the connection
     * error.
     */
    public void reloadPOIs() {
        if (ConnectionDetector.isConnectingToInternet(activity))
            new getPOIs_Paged().execute();
        else
            Toast.makeText(activity, R.string.interneterror, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fits the map to the given points without animation; the list must not be empty because
     * element 0 seeds the bounds.
     */
    public void setMapZoom(ArrayList<GeoPoint> geopoints) {
        minLat = geopoints.get(0).getLatitude();
        maxLat = geopoints.get(0).getLatitude();
        minLong = geopoints.get(0).getLongitude();
        maxLong = geopoints.get(0).getLongitude();

        for (GeoPoint geoPoint : geopoints) {
            // A point that widens the box moves that bound 0.00005 degree back inward; the first
            // point is not adjusted. Example: latitudes 46.50 then 46.52 give min 46.50 and max
            // 46.51995.
            if (geoPoint.getLatitude() < minLat) minLat = geoPoint.getLatitude() + 0.00005;
            if (geoPoint.getLatitude() > maxLat) maxLat = geoPoint.getLatitude() - 0.00005;
            if (geoPoint.getLongitude() < minLong) minLong = geoPoint.getLongitude() + 0.00005;
            if (geoPoint.getLongitude() > maxLong) maxLong = geoPoint.getLongitude() - 0.00005;
        }
        // BoundingBox takes north, east, south, west in that order.
        BoundingBox bb = new BoundingBox(maxLat, maxLong, minLat, minLong);
        mapView.zoomToBoundingBox(bb, false);
        mapView.invalidate();
    }

    public void showHide() {
        // List to map: fills the info panel from selectedPOI. Map to list: the same cleanup as
        // hideMap.
        if (listContainer.getVisibility() == View.VISIBLE) {
            listContainer.setVisibility(View.GONE);
            mapConatiner.setVisibility(View.VISIBLE);
            poiNameText.setText(selectedPOI.name);
            poiDescriotionText.setText(selectedPOI.description);
            // Area is in km²: 1 or more shows km², from 0.001 shows hectares as area times 100,
            // below that square metres. Example: 0.05 gives 5 ha, 0.0005 gives 500 m2.
            poiAreaText.setText(selectedPOI.area >= 1 ? (MultiTool.round(selectedPOI.area, 2) + "km2") : ((selectedPOI.area >= 0.001) ? (MultiTool.round(selectedPOI.area * 100, 2) + "ha") : ((int) MultiTool.round(selectedPOI.area * 1000000, 0) + "m2")));
            poiTypeLayout.setBackgroundColor(Color.parseColor(selectedPOI.poiStatusColor));
            switch (selectedPOI.type) {
                case POI.CIRCLE:
                    poiTypeImage.setImageResource(R.drawable.ic_circle);
                    break;
                case POI.POLYGON:
                    poiTypeImage.setImageResource(R.drawable.ic_polygon);
                    break;
                default:
                    break;
            }


        } else {
            try {
                ((Activity) activity).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            if (snackbar != null) snackbar.dismiss();
            if (gps != null) gps.stopUsingGPS();
            listContainer.setVisibility(View.VISIBLE);
            mapConatiner.setVisibility(View.GONE);
            mapView.getOverlays().clear();
            geoPoints.clear();
            mylocation_shown = false;
            distanceText.setVisibility(View.GONE);
            mypositionButton.setImageResource(R.drawable.ic_location_on);
        }
    }

    public void updateLoc(final GeoPoint latlng, int iconId, boolean show) {
        // show true draws or moves the marker and path and appends latlng to geoPoints; show false
        // removes marker and path but leaves geoPoints to the caller. Needs selectedPOI and an
        // Activity context.
        if (show) {
            ((Activity) activity).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // A marker already on the map means a location entry is already last in geoPoints; it
            // is removed with the old path so geoPoints never holds more than one location.
            if (myLocationMarker != null && mapView.getOverlays().contains(myLocationMarker)) {
                mapView.getOverlays().remove(myLocationMarker);
                mapView.getOverlays().remove(myPath);
                geoPoints.remove(geoPoints.size() - 1);
            } else {
                myLocationMarker = new Marker(mapView);
            }
            myLocationMarker.setPosition(latlng);
            myLocationMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            myLocationMarker.setIcon(getResources().getDrawable(iconId));
            // Tapping the marker zooms to the single location point.
            myLocationMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    ArrayList<GeoPoint> geoPoint = new ArrayList<>();
                    geoPoint.add(latlng);
                    setMapZoom(geoPoint);
                    return false;
                }
            });
            mapView.getOverlays().add(myLocationMarker);

            // Outside the area a red path runs from the nearest area point, and getCloserPoint
            // writes the distance; inside, the distance is shown as 0m and no path is drawn.
            if (!isPointInStation(latlng.getLatitude(), latlng.getLongitude(), selectedPOI)) {
                myPath = new PathOverlay(Color.RED, activity);
                myPath.addPoint(getCloserPoint(selectedPOI, latlng));
                myPath.addPoint(latlng);
                Paint paint = myPath.getPaint();
                paint.setStrokeWidth(3);
                paint.setShadowLayer(5, 0, 0, Color.BLACK);
                mapView.getOverlays().add(myPath);
            } else {
                distanceText.setText("0m");
            }

            mapView.invalidate();
            // Appended after the inside test, so the location is always the last zoom point.
            geoPoints.add(latlng);
        } else {
            // Hiding clears the keep-screen-on flag and nulls the marker, so the next show creates
            // a new one.
            try {
                ((Activity) activity).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            mapView.getOverlays().remove(myLocationMarker);
            mapView.getOverlays().remove(myPath);
            mapView.invalidate();
            myLocationMarker = null;
        }
    }

    /**
     * Downloads POIs page by page in the background and stores each page; the result is 1 when the
     * last page was reached, 0 on an empty response or parse failure.
     */
    private class getPOIs_Paged extends AsyncTask<Integer, Integer, Integer> {
        MyDialog loadingDialog;

        @Override
        protected Integer doInBackground(Integer... integers) {
            List<NameValuePair> postDataPage = new ArrayList<>();
            postDataPage.add(new BasicNameValuePair("pageSize", "500"));
            postDataPage.add(new BasicNameValuePair("compact", "true"));
            postDataPage.add(new BasicNameValuePair("includePoiProgress", "true"));
            // changedSince carries the stored last-update time passed through
            // DateUtils.TransformDateToHex, so a refresh asks only for changes.
            postDataPage.add(new BasicNameValuePair("changedSince", "" + DateUtils.TransformDateToHex(preferences.getPoiLastUpdate())));
            // Slot 4 is a placeholder that each iteration replaces with the current page number,
            // starting at 1.
            postDataPage.add(new BasicNameValuePair("", ""));
            String response;
            int currentPage = 0;
            do {
                EcoLog.d(TAG, "pageSize = 500");
                EcoLog.d(TAG, "page = " + ++currentPage);
                postDataPage.set(4, new BasicNameValuePair("page", "" + currentPage));
                response = HttpRequests.getData(activity, myApplication.link + "/Home/ListPoiMobile?", postDataPage);
                long responseReceived = System.currentTimeMillis();
                EcoLog.d(TAG, "responseReceived: " + new SimpleDateFormat("HH:mm:ss").format(responseReceived));
                // An empty response ends paging with 0; pages already parsed stay stored.
                if (!(response.length() > 0)) return 0;
                int poi_count = PoiPagedJsonParser(response);
                EcoLog.d(TAG, "poi count= " + poi_count);
                if (poi_count < 0) return 0;
                // A page under 500 ends paging. Example: 1234 POIs give pages of 500, 500 and 234
                // and return 1 after page 3; exactly 1000 needs a third, empty page.
                if (poi_count < 500) return 1;
            } while (true);
        }

        @Override
        protected void onPostExecute(Integer s) {
            super.onPostExecute(s);
            if (loadingDialog.isShowing()) loadingDialog.dismiss();
            // The list is reloaded from the database even after a failed run, showing whatever
            // pages were stored.
            pois.clear();
            pois.addAll(poiDao.getAllPOI());
            refreshPOIList();
            if (ConnectionDetector.isConnectingToInternet(activity)) {
                // Patterns are cleared and downloaded again for every pattern type present in the
                // stored POIs.
                ArrayList<Integer> patternTypeArray = poiDao.getAllPatternType();
                EcoLog.d(TAG, patternTypeArray.toString());
                patternDAO.deleteAllPattern();
                new getPattern_async().execute(patternTypeArray);
                // Stores the completion time minus 120 000 ms, so the next changedSince asks again
                // for changes from the last two minutes before this refresh finished. This is only
                // saved when every page was read and a connection is still present at the end.
                if (s == 1) preferences.setPoiLastUpdate(System.currentTimeMillis() - 120 * 1000);
            } else
                Toast.makeText(activity, R.string.interneterror, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new MyDialog(activity);
            loadingDialog.show();
        }
    }

    private class getPOIs_async extends AsyncTask<List<NameValuePair>, Integer, String> {
        MyDialog loadingDialog;

        /**
         * Fetches all POIs in one request; POI_JSON_parser replaces both tables only when the
         * response is not empty.
         */
        protected String doInBackground(List<NameValuePair>... urls) {
            String response2 = httpreq.POST2(myApplication.httpclient, myApplication.link + "/Home/ListPoiMobile?", urls[0]);
            if (response2.length() > 0)
                POI_JSON_parser(response2);
            return response2;
        }

        @Override
        protected void onPostExecute(String s) {
            if (loadingDialog.isShowing()) loadingDialog.dismiss();
            pois.clear();
            pois.addAll(poiDao.getAllPOI());
            refreshPOIList();
            // Same reload and pattern download as the paged task, without saving a last-update
            // time.
            ArrayList<Integer> patternTypesArray = poiDao.getAllPatternType();
            EcoLog.d(TAG, patternTypesArray.toString());
            patternDAO.deleteAllPattern();
            new getPattern_async().execute(patternTypesArray);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new MyDialog(activity);
            loadingDialog.show();
        }
    }

    /**
     * Downloads one pattern image per pattern type and stores them on the main thread when done.
     */
    private class getPattern_async extends AsyncTask<List<Integer>, Integer, ArrayList<Pattern>> {
        MyDialog loadingDialog;

        @Override
        protected ArrayList doInBackground(List<Integer>... integers) {
            ArrayList<Pattern> patterns = new ArrayList<>();
            for (int poi_type : integers[0]) {
                Pattern pattern = new Pattern();
                // Types of zero or below are requested as pattern 1; for example types 0 and 3
                // request patterns 1 and 3.
                pattern.type = (poi_type > 0) ? poi_type : 1;
                NameValuePair patternID = new BasicNameValuePair("PatternId", "" + pattern.type);
                List<NameValuePair> pattern_params = new ArrayList<NameValuePair>();
                pattern_params.add(patternID);
                pattern.picture = httpreq.downloadImage(myApplication.httpclient, myApplication.link + "/Activity/GetPattern?", pattern_params);
                patterns.add(pattern);
            }
            return patterns;
        }

        @Override
        protected void onPostExecute(ArrayList arrayList) {
            // Stored in onPostExecute, after every download finished.
            for (Pattern pattern : (ArrayList<Pattern>) arrayList)
                patternDAO.addOrUpdatePattern(pattern);
            if (loadingDialog.isShowing()) loadingDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new MyDialog(activity);
            loadingDialog.show();
        }
    }

    /**
     * Shows the loading dialog, waits 100 ms off the main thread, then fits the map to geoPoints.
     */
    private class waitAndZoom extends AsyncTask<ArrayList<POI>, Boolean, PathOverlay> {
        MyDialog loadingDialog;

        @Override
        protected PathOverlay doInBackground(ArrayList<POI>... arrayLists) {

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return mapOverlays;
        }

        @Override
        protected void onPostExecute(PathOverlay overlay) {
            if (loadingDialog.isShowing()) loadingDialog.dismiss();
            // Reads geoPoints at this moment, so points added during the pause are included; an
            // empty list skips the zoom, which setMapZoom could not handle.
            if (geoPoints.size() > 0)
                setMapZoom(geoPoints);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new MyDialog(activity);
            loadingDialog.show();
        }
    }


}
