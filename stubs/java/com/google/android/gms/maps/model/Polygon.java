// Stand-in for the Google Maps SDK (play-services-maps, not served): a polygon kept in its map's
// list until remove(); GoogleMap.getPolygons() shows what is on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Polygon> map;
    private final List<LatLng> points;
    private Object tag;

    /** Called by GoogleMap.addPolygon, which passes its polygon list. */
    public Polygon(PolygonOptions options, List<Polygon> map) {
        this.map = map;
        points = new ArrayList<>(options.getPoints());
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    // Nothing is drawn, and nothing taps the map: these five are not kept.
    public void setFillColor(int fillColor) {
    }

    public void setStrokeColor(int strokeColor) {
    }

    public void setStrokeWidth(float strokeWidth) {
    }

    public void setVisible(boolean visible) {
    }

    public void setClickable(boolean clickable) {
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
