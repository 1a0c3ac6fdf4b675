/*
 * Names the three bundled font asset files and loads each one as a Typeface on request; FilterView
 * uses the regular one for its checkboxes and buttons.
 */
package ro.pellenex.pelleNex.CustomFonts;

import android.content.Context;
import android.graphics.Typeface;

public class FontConstants              {

    public static final String FONT_NORMAL = "MavenPro-Regular.ttf";
    public static final String FONT_MEDIUM = "MavenPro-Medium.ttf";
    public static final String FONT_BOLD = "MavenPro-Bold.ttf";



    /**
     * Each call reads the asset again through the context's AssetManager and returns a new
     * Typeface, since nothing is cached here.
     */
    public static Typeface getfontBold(Context context) {

        return   Typeface.createFromAsset(context.getAssets(), FONT_BOLD);

    }

    public static Typeface getfontNormal(Context context) {
        return  Typeface.createFromAsset(context.getAssets(), FONT_NORMAL);
    }

    public static Typeface getfontMedium(Context context) {
        return  Typeface.createFromAsset(context.getAssets(),  FONT_MEDIUM);
    }


    public FontConstants() {
    }


}
