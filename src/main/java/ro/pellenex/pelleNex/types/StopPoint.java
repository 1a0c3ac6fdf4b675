/*
 * Wraps a map coordinate and a stop duration as an item for marker clustering. The clustering
 * library reads the item's position from the coordinate, and title and snippet are always null.
 */
package ro.pellenex.pelleNex.types;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class StopPoint implements ClusterItem{

    public LatLng coordinate;
    public double stopDuration;

    public StopPoint(LatLng coordinate, double stopDuration){
        this.coordinate=coordinate;
        this.stopDuration=stopDuration;
    }

    @Override
    public LatLng getPosition() {
        return coordinate;
    }

    public StopPoint(){
        coordinate = null;
        stopDuration = 0;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
