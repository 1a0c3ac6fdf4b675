// Stand-in for the Google Maps SDK (play-services-maps, not served): no controls are drawn, the
// settings are only kept.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled, mapToolbarEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
