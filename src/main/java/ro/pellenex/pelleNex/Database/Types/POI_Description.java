package ro.pellenex.pelleNex.Database.Types;

/**
 * One corner point of a POI outline (table poi_decription).
 */
public class POI_Description {
    public int poiId;
    public double latitude;
    public double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
