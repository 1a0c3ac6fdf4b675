// Stand-in for the Google Maps SDK (play-services-maps, not served): Web Mercator math for one
// camera and map size, 256 dp per world width at zoom 0, as the SDK's tiles are.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double TILE = 256;
    static final double MIN_ZOOM = 2, MAX_ZOOM = 21;

    private final double centerX, centerY, worldSize;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height, float density) {
        centerX = x(camera.target.longitude);
        centerY = y(camera.target.latitude);
        worldSize = TILE * density * Math.pow(2, camera.zoom);
        this.width = width;
        this.height = height;
    }

    /** Longitude to 0..1 across the world. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to 0..1 from the north edge of the Mercator world. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return 90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(width / 2.0 + (x(location.longitude) - centerX) * worldSize),
                (int) Math.round(height / 2.0 + (y(location.latitude) - centerY) * worldSize));
    }

    private LatLng fromScreen(int px, int py) {
        double my = Math.max(0, Math.min(1, centerY + (py - height / 2.0) / worldSize));
        return new LatLng(latitude(my), longitude(centerX + (px - width / 2.0) / worldSize));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreen(0, height), farRight = fromScreen(width, 0);
        return new VisibleRegion(fromScreen(width, height), fromScreen(0, 0), new LatLngBounds(nearLeft, farRight));
    }
}
