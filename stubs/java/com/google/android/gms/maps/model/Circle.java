// Stand-in for the Google Maps SDK (play-services-maps, not served): a circle kept in its map's
// list until remove(); GoogleMap.getCircles() shows what is on the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> map;
    private final LatLng center;
    private double radius;
    private int fillColor;
    private boolean visible = true;
    private Object tag;

    /** Called by GoogleMap.addCircle, which passes its circle list. */
    public Circle(CircleOptions options, List<Circle> map) {
        this.map = map;
        center = options.getCenter();
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    /** In metres. */
    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    // The outline is not drawn, and nothing taps the map: these three are not kept.
    public void setStrokeColor(int strokeColor) {
    }

    public void setStrokeWidth(float strokeWidth) {
    }

    public void setClickable(boolean clickable) {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
