/*
 * Map marker that also carries a measurement id and a vehicle id, which start as an empty string
 * and 0 until the setters assign them.
 */
package ro.pellenex.pelleNex.Tools;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class VehicleMarker extends Marker {
    private String measurementId;
    private int vehicleId;

    public VehicleMarker(MapView mapView) {
        super(mapView);
        measurementId = "";
        vehicleId = 0;
    }

    public String getMeasurementId() {
        return measurementId;
    }

    public int getVehicleId() {
        return this.vehicleId;
    }

    public void setMeasurementId(String id) {
        this.measurementId = id;
    }

    public void setVehicleId(int id) {
        this.vehicleId = id;
    }
}
