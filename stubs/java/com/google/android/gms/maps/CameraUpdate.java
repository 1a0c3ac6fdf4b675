// Stand-in for the Google Maps SDK (play-services-maps, not served): a camera move, worked out
// against the map's size when it is applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera that shows the bounds as large as fits inside the padded map, centred. */
    CameraPosition apply(int width, int height, float density) {
        if (position != null)
            return position;
        double west = Projection.x(bounds.southwest.longitude);
        double dx = Projection.x(bounds.northeast.longitude) - west;
        if (dx < 0)
            dx += 1;
        double south = Projection.y(bounds.southwest.latitude);
        double north = Projection.y(bounds.northeast.latitude);
        double tile = Projection.TILE * density;
        double zoom = Math.min(log2(Math.max(1, width - 2 * padding) / (tile * dx)),
                log2(Math.max(1, height - 2 * padding) / (tile * (south - north))));
        zoom = Math.max(Projection.MIN_ZOOM, Math.min(Projection.MAX_ZOOM, zoom));
        LatLng center = new LatLng(Projection.latitude((south + north) / 2), Projection.longitude(west + dx / 2));
        return new CameraPosition(center, (float) zoom);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
