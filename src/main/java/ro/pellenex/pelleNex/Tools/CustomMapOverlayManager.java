/*
 * Forwards map touch events to the default overlay handling, but reports the event as consumed
 * when the map or event is null or when an overlay throws. A faulty overlay then logs an error
 * instead of crashing the touch pipeline.
 */
package ro.pellenex.pelleNex.Tools;

import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.DefaultOverlayManager;
import org.osmdroid.views.overlay.TilesOverlay;

public class CustomMapOverlayManager extends DefaultOverlayManager {
    public CustomMapOverlayManager(TilesOverlay aTilesOverlay) {
        super(aTilesOverlay);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView){

        try {
            // Returning true marks the event as handled, so nothing else processes a null event.
            if (mapView == null || event == null)
                return true;
            return super.onTouchEvent(event, mapView);
        } catch (Exception e) {
            // Only the exception message is logged, not its stack trace.
            EcoLog.e("CustomMapOverlayManager", e.getMessage());
            return true;
        }
    }
}
