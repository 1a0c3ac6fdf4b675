/*
 * Shows a map popup with the name, description, area, and status of the POI given to the
 * constructor. Opening one popup closes any others on the same map first. The item passed to
 * onOpen is not used; all content comes from the stored POI.
 */
package ro.pellenex.pelleNex.Tools;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import ro.pellenex.pelleNex.Database.Types.POI;
import ro.pellenex.pelleNex.R;

public class CustomInfoWindow extends InfoWindow {

    /**
     * The POI whose fields fill the popup each time it opens; it is set once in the constructor.
     */
    private POI poi;

    public CustomInfoWindow(int layoutResId, MapView mapView, POI poi) {
        super(layoutResId, mapView);
        this.poi = poi;
    }

    @Override
    public void onOpen(Object item) {

        // Close all info windows on the map
        InfoWindow.closeAllInfoWindowsOn(mMapView);

        // The view ids must exist in the layout passed to the constructor, or the lookups return
        // null and the setText calls below fail.
        CardView layout = (CardView) mView.findViewById(R.id.infolayout);
        TextView name = (TextView) mView.findViewById(R.id.name);
        TextView description = (TextView) mView.findViewById(R.id.description);
        TextView area = (TextView) mView.findViewById(R.id.area);
        TextView state = (TextView) mView.findViewById(R.id.statusname);

        name.setText(poi.name);
        description.setText(poi.description);

        // The area is read as km² and shown in the largest fitting unit. For example, 2.345 shows
        // "2.35km2", 0.5 becomes 50 and shows "50.0ha" or "50ha" depending on what MultiTool.round
        // returns, and 0.0005 becomes 500 and shows "500m2".
        if (poi.area >= 1)
            area.setText(MultiTool.round(poi.area, 2) + "km2");
        else if (poi.area >= 0.001)
            area.setText(MultiTool.round(poi.area * 100, 2) + "ha");
        else
            area.setText((int) MultiTool.round(poi.area * 1000000, 0) + "m2");

        // An empty status name hides the status view instead of showing a blank line; a null name
        // would throw here.
        if (poi.poiStatusName.length() == 0)
            state.setVisibility(View.GONE);
        else
            state.setText(poi.poiStatusName);

        // Tapping anywhere on the card closes every info window on the map, including this one.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoWindow.closeAllInfoWindowsOn(mMapView);
            }
        });
    }

    @Override
    public void onClose() {
    }

}
