// Stand-in for the Google Maps SDK (play-services-maps, not served). The app sets every value on
// the Polyline itself, so the options carry nothing.
package com.google.android.gms.maps.model;

public final class PolylineOptions {
}
