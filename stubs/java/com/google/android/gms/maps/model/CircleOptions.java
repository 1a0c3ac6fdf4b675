// Stand-in for the Google Maps SDK (play-services-maps, not served): the centre of a new circle.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng center;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }
}
