package ro.pellenex.pelleNex.Tools.GoogleMap;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Polygon;

import ro.pellenex.pelleNex.Database.Types.POI;

/**
 * A POI drawn on the Google map: a circle for type 1, a polygon for the other types.
 */
public class CustomGooglePolygon {
    public Circle circle;
    public Polygon polygon;
    public POI poi;
}
