// Stand-in for the Google Maps SDK (play-services-maps, not served): the corners of the view.
// near = bottom of the screen, far = top (the camera is never tilted or turned here).
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLng nearRight;
    public final LatLng farLeft;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng nearRight, LatLng farLeft, LatLngBounds latLngBounds) {
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.latLngBounds = latLngBounds;
    }
}
