// Stand-in for the Google Maps SDK (play-services-maps, not served): no controls are drawn, so the
// settings are not kept.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
