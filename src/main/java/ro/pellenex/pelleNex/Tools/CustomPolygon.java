/*
 * A polygon overlay that carries the POI it outlines, so code that handles the shape can reach
 * that POI.
 */
package ro.pellenex.pelleNex.Tools;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;

import ro.pellenex.pelleNex.Database.Types.POI;

public class CustomPolygon extends Polygon {
    public CustomPolygon(MapView mapView) {
        super(mapView);
    }

    /**
     * Starts as null and is set by whoever creates the polygon.
     */
    public POI poi;
}
