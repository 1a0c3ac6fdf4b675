package ro.pellenex.pelleNex.Tools.GoogleMap;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Shows each car with the marker image built for it (MultiTool.getMarkerBitmap: car, direction,
 * status and plate), centred on its position. Groups of cars keep the default count bubble.
 */
public class CarRenderer extends DefaultClusterRenderer<CarClusterItem> {

    public CarRenderer(Context context, GoogleMap map, ClusterManager<CarClusterItem> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(CarClusterItem item, MarkerOptions markerOptions) {
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(item.getIcon())).anchor(0.5f, 0.5f);
    }
}
