/*
 * Stores a point of interest: a centre point, a radius, two corner points and display fields such
 * as name, status name and colour. The type field is compared against CIRCLE or POLYGON. The
 * corner accessors fall back to (0,0) when a corner is incomplete, while the size getters derive
 * height and width from the two corners. The class implements Serializable, so instances can be
 * written out as whole objects.
 */
package ro.pellenex.pelleNex.Database.Types;

import java.io.Serializable;

import org.osmdroid.util.GeoPoint;

import ro.pellenex.pelleNex.types.Coordinate;

public class POI implements Serializable {
    public static final int CIRCLE = 1;
    public static final int POLYGON = 2;
    public int archived;
    public double area;
    public String description;
    /**
     * These public height and width fields are separate from getHeight and getWidth, which compute
     * their results from the corners and never read these fields.
     */
    public Double height;
    private int id;
    public Double latitude;
    public Double latitude_1;
    public Double latitude_2;
    public Double longitude;
    public Double longitude_1;
    public Double longitude_2;
    public String name;
    public int pattern;
    public String poiStatusColor;
    public String poiStatusName;
    public double progress;
    public int radius;
    public int serverId;
    public int type;
    public Double width;

    /**
     * Unlike the corner accessors there is no null check here, so a null latitude or longitude is
     * passed into Coordinate unchanged.
     */
    public Coordinate getCoordinate() {
        return new Coordinate(this.latitude, this.longitude);
    }

    public Coordinate getCoordinate_1() {
        // A corner counts as missing if either of its components is null, and it is then reported
        // as (0,0) instead of failing.
        if (this.latitude_1 == null || this.longitude_1 == null) {
            return new Coordinate(Double.valueOf(0.0d), Double.valueOf(0.0d));
        }
        return new Coordinate(this.latitude_1, this.longitude_1);
    }

    public Coordinate getCoordinate_2() {
        if (this.latitude_2 == null || this.longitude_2 == null) {
            return new Coordinate(Double.valueOf(0.0d), Double.valueOf(0.0d));
        }
        return new Coordinate(this.latitude_2, this.longitude_2);
    }

    public GeoPoint getGeopoint_1() {
        if (this.latitude_1 == null || this.longitude_1 == null) {
            return new GeoPoint(0.0d, 0.0d);
        }
        return new GeoPoint(this.latitude_1.doubleValue(), this.longitude_1.doubleValue());
    }

    public GeoPoint getGeopoint_2() {
        if (this.latitude_2 == null || this.longitude_2 == null) {
            return new GeoPoint(0.0d, 0.0d);
        }
        return new GeoPoint(this.latitude_2.doubleValue(), this.longitude_2.doubleValue());
    }

    /**
     * Returns the absolute latitude difference between the two corners; for example, 44.50 and
     * 44.30 give about 0.2. There is no null fallback here, so a null corner component makes the
     * unboxing throw NullPointerException.
     */
    public Double getHeight() {
        return Double.valueOf(Math.abs(this.latitude_1.doubleValue() - this.latitude_2.doubleValue()));
    }

    public int getId() {
        return this.id;
    }

    public Double getLatitude_1() {
        return this.latitude_1;
    }

    public Double getLatitude_2() {
        return this.latitude_2;
    }

    public Double getLongitude_1() {
        return this.longitude_1;
    }

    public Double getLongitude_2() {
        return this.longitude_2;
    }

    public int getRadius() {
        // A stored radius of 0 is reported as 1000, the same default the no-argument constructor
        // sets. The full constructor stores whatever radius it receives, so a 0 passed there still
        // reads back as 1000.
        if (this.radius != 0) {
            return this.radius;
        }
        return 1000;
    }

    public Double getWidth() {
        return Double.valueOf(Math.abs(this.longitude_1.doubleValue() - this.longitude_2.doubleValue()));
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Both constructors start pattern and progress at -1. Neither sets id, which stays 0 until
     * setId.
     */
    public POI() {
        this.radius = 1000;
        this.pattern = -1;
        this.progress = -1.0d;
    }

    public POI(String name, String description, int serverId, Double latitude, Double longitude, int archived, int radius, String poiStatusName, String poiStatusColor, double area, Double latitude_1, Double longitude_1, Double latitude_2, Double longitude_2, int type) {
        this.pattern = -1;
        this.progress = -1.0d;
        this.name = name;
        this.description = description;
        this.serverId = serverId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.archived = archived;
        this.radius = radius;
        this.poiStatusName = poiStatusName;
        this.poiStatusColor = poiStatusColor;
        this.area = area;
        this.latitude_1 = latitude_1;
        this.longitude_1 = longitude_1;
        this.latitude_2 = latitude_2;
        this.longitude_2 = longitude_2;
        this.type = type;
    }
}
