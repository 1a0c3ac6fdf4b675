// Stand-in for the Google Maps SDK (play-services-maps, not served): a marker kept in its map's
// list until remove(); GoogleMap.getMarkers() shows what is on the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private String title;
    private String snippet;
    private boolean infoWindowShown;

    /** Called by GoogleMap.addMarker, which passes its marker list. */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    // The marker is not drawn: its image and visibility are not kept.
    public void setIcon(BitmapDescriptor icon) {
    }

    public void setVisible(boolean visible) {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
