// Stand-in for osmbonuspack's marker clustering (not served): an osmdroid Overlay that holds the
// markers given to add() and, each time the map draws it, draws them grouped as clusterize() says.
// Taps go to the markers drawn last, top one first.
package org.osmdroid.bonuspack.clustering;

import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

public abstract class MarkerClusterer extends Overlay {
    protected final ArrayList<Marker> mItems = new ArrayList<>();
    private List<Marker> shown = new ArrayList<>();

    public void add(Marker marker) {
        mItems.add(marker);
    }

    /** The markers to draw on the map as it is now: an item alone, or one marker per cluster. */
    protected abstract List<Marker> clusterize(MapView mapView);

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow)
            return;
        shown = clusterize(mapView);
        for (Marker marker : shown)
            marker.draw(canvas, mapView.getProjection());
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).onSingleTapConfirmed(event, mapView))
                return true;
        return false;
    }
}
