// Stand-in for osmbonuspack's RadiusMarkerClusterer (not served): markers closer on screen than a
// radius (80 dp) to a cluster's first marker join that cluster; a cluster of several is drawn as
// one round marker with their count at their mean position.
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;

import java.util.ArrayList;
import java.util.List;

public class RadiusMarkerClusterer extends MarkerClusterer {
    private final Context context;
    private final float radius;

    public RadiusMarkerClusterer(Context context) {
        this.context = context;
        // The radius is fixed at 80 dp in this stub, while osmbonuspack's clusterer starts at 100
        // pixels and lets setRadius() change it.
        radius = 80 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected List<Marker> clusterize(MapView mapView) {
        Projection projection = mapView.getProjection();
        List<List<Marker>> clusters = new ArrayList<>();
        List<Point> anchors = new ArrayList<>();
        for (Marker marker : mItems) {
            Point point = projection.toPixels(marker.getPosition(), null);
            int found = -1;
            for (int i = 0; i < anchors.size() && found < 0; i++)
                if (Math.hypot(point.x - anchors.get(i).x, point.y - anchors.get(i).y) <= radius)
                    found = i;
            if (found < 0) {
                anchors.add(point);
                clusters.add(new ArrayList<Marker>());
                found = clusters.size() - 1;
            }
            clusters.get(found).add(marker);
        }
        List<Marker> shown = new ArrayList<>();
        for (List<Marker> cluster : clusters)
            shown.add(cluster.size() == 1 ? cluster.get(0) : clusterMarker(mapView, cluster));
        return shown;
    }

    private Marker clusterMarker(MapView mapView, List<Marker> cluster) {
        double lat = 0, lon = 0;
        for (Marker marker : cluster) {
            lat += marker.getPosition().getLatitude();
            lon += marker.getPosition().getLongitude();
        }
        Marker marker = new Marker(mapView, context);
        marker.setPosition(new GeoPoint(lat / cluster.size(), lon / cluster.size()));
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        int size = (int) (radius / 2);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0x1e, 0x5a, 0xa8));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size / 2.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.valueOf(cluster.size()), size / 2f, size / 2f - (paint.ascent() + paint.descent()) / 2, paint);
        marker.setIcon(new BitmapDrawable(context.getResources(), bitmap));
        return marker;
    }
}
