// Stand-in for the Google Maps SDK (play-services-maps, not served): a marker image, kept as given.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The bitmap given to fromBitmap, or null for a resource image. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The drawable id given to fromResource, or 0 for a bitmap image. */
    public int getResourceId() {
        return resourceId;
    }
}
