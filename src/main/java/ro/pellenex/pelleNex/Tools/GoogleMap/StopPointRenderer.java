/*
 * Replaces the default cluster markers with stop-time bitmaps. Single stops go through
 * onBeforeClusterItemRendered and groups through getDescriptorForCluster, and both are drawn by
 * the same MultiTool helper.
 */
package ro.pellenex.pelleNex.Tools.GoogleMap;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import ro.pellenex.pelleNex.Tools.MultiTool;
import ro.pellenex.pelleNex.types.StopPoint;

/**
 * Shows a stop as its stop time, and a group of stops as their summed stop time with the number
 * of stops (MultiTool.getStopTimeBitmap; stopDuration is in hours).
 */
public class StopPointRenderer extends DefaultClusterRenderer<StopPoint> {

    /**
     * Passed to MultiTool.getStopTimeBitmap each time a bitmap is drawn.
     */
    private final Context context;

    public StopPointRenderer(Context context, GoogleMap map, ClusterManager<StopPoint> clusterManager) {
        super(context, map, clusterManager);
        this.context = context;
    }

    @Override
    protected void onBeforeClusterItemRendered(StopPoint item, MarkerOptions markerOptions) {
        // A single stop passes a count of 0, whereas groups pass their size.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MultiTool.getStopTimeBitmap(context, item.stopDuration, 0)));
    }

    @Override
    protected BitmapDescriptor getDescriptorForCluster(Cluster<StopPoint> cluster) {
        // Sums every stop in the group. For example, stops of 0.5 h and 1.25 h give 1.75 with a
        // count of 2.
        double total = 0;
        for (StopPoint stopPoint : cluster.getItems())
            total += stopPoint.stopDuration;
        return BitmapDescriptorFactory.fromBitmap(MultiTool.getStopTimeBitmap(context, total, cluster.getSize()));
    }
}
