// Stand-in for the Google Maps SDK (play-services-maps, not served): a marker image. Nothing is
// drawn and nothing reads the image back, so it is not kept.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
