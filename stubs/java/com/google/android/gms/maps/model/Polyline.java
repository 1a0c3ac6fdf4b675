// Stand-in for the Google Maps SDK (play-services-maps, not served): a line kept in its map's list
// until remove(); GoogleMap.getPolylines() shows what is on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> map;
    private List<LatLng> points = new ArrayList<>();

    /** Called by GoogleMap.addPolyline, which passes its line list. */
    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.map = map;
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }

    /** A copy, as in the SDK: changing it does not move the line. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    // The line is not drawn: these four are not kept.
    public void setColor(int color) {
    }

    public void setWidth(float width) {
    }

    public void setGeodesic(boolean geodesic) {
    }

    public void setVisible(boolean visible) {
    }
}
