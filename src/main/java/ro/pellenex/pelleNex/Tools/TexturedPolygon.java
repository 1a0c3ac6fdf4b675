/*
 * Builds an osmdroid polygon whose outline is painted with a repeating bitmap pattern over a solid
 * color. The context constructor loads pattern image bytes through the pattern DAO, decodes them
 * and passes the bitmap to setPatternBMP, which puts the combined shader on the outline paint.
 */
package ro.pellenex.pelleNex.Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.ComposeShader;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.Base64;

import androidx.annotation.NonNull;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;

import ro.pellenex.pelleNex.Database.DAO.PatternDAO;

public class TexturedPolygon extends Polygon {
    private BitmapShader bitmapShader;
    private PatternDAO patternDAO;

    public TexturedPolygon(MapView mapView) {
        super(mapView);
    }

    public TexturedPolygon(MapView mapView, Context context, Boolean fill, int color, int pattern){
        super(mapView);
        patternDAO = PatternDAO.initializeInstance(context);
        byte[] imageBytes;
        // Pattern ids of zero or below fall back to pattern 1, so pattern 0 and pattern -3 both
        // load the same image.
        if (pattern > 0) {
            imageBytes = patternDAO.getPattern(pattern).picture;
        } else {
            imageBytes = patternDAO.getPattern(1).picture;
        }
        this.setPatternBMP(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), color);
    }

    public static Bitmap decodeImage(String data) {
        byte[] b = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    public void setPatternBMP(@NonNull Bitmap bmp, int lineColor) {
        this.bitmapShader = new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        // The color is passed as both ends of a sweep gradient, so the gradient paints one uniform
        // color. DST_OVER then draws the tiled pattern over it, and the color shows only where the
        // bitmap is transparent.
        int lineWidth = lineColor;
        SweepGradient s = new SweepGradient(0, 0, lineWidth, lineWidth);
        ComposeShader cs = new ComposeShader(bitmapShader, s, PorterDuff.Mode.DST_OVER);

        getOutlinePaint().setShader(cs);
    }
}
