package ro.pellenex.pelleNex.Tools.GoogleMap;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A car on the live map: its marker image and the values the car dialog is opened with.
 */
public class CarClusterItem implements ClusterItem {

    private final Bitmap icon;
    private final LatLng position;
    private final String measurementId;
    private final int vehicleId;
    private final String licensePlate;
    private final String speed;

    public CarClusterItem(Bitmap icon, LatLng position, String measurementId, int vehicleId, String licensePlate, String speed) {
        this.icon = icon;
        this.position = position;
        this.measurementId = measurementId;
        this.vehicleId = vehicleId;
        this.licensePlate = licensePlate;
        this.speed = speed;
    }

    public Bitmap getIcon() {
        return icon;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    // The plate is drawn in the icon, so the marker has no info window text.
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    public String getMeasurementId() {
        return measurementId;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public String getSpeed() {
        return speed;
    }
}
