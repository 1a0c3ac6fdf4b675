/*
 * Draws a map marker with a text label centred on the marker's pixel position. The label is black
 * with a white glow so it stays readable over map tiles.
 */
package ro.pellenex.pelleNex.Tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class CustomMarker extends Marker {

    String text = "";
    Paint paint = null;

    public CustomMarker(final MapView mapView, String text) {
        super(mapView);
        this.text = text;
        paint = new Paint();
        paint.setColor(Color.BLACK);
        // The text size is in pixels, so the label's size does not scale with screen density.
        paint.setTextSize(40);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setShadowLayer(10, 1, 1, Color.WHITE);
    }

    /**
     * The shadow flag is ignored, so the marker is always drawn through the two-argument path.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        draw(canvas, mapView);
    }

    public void draw(Canvas canvas, org.osmdroid.views.MapView mapView) {
        // The base marker is drawn first, so the label is painted on top of the icon.
        super.draw(canvas, mapView, false);
        canvas.drawText(text, mPositionPixels.x, mPositionPixels.y, paint);
    }
}
