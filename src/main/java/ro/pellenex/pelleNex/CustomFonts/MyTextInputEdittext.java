/*
 * A Material TextInputEditText that swaps its typeface for a bundled font file once the attributes
 * are applied, choosing the file from the resulting style.
 */
package ro.pellenex.pelleNex.CustomFonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

public class MyTextInputEdittext extends TextInputEditText {

    public MyTextInputEdittext(Context context) {
        super(context);
        init();
    }

    public MyTextInputEdittext(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyTextInputEdittext(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs at the end of every constructor, so the style from XML is already set; editor previews
     * are skipped. BOLD alone selects the bold file, while null, italic and bold-italic all fall
     * back to the regular file.
     */
    private void init() {
        if (!isInEditMode()) {
            if (getTypeface() == null) {
                setTypeface(Typeface.createFromAsset(getContext().getAssets(),  "MavenPro-Regular.ttf"));
            } else {
                int style = getTypeface().getStyle();
                if (style == Typeface.BOLD) {
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(),  "MavenPro-Bold.ttf"));
                } else {
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(),  "MavenPro-Regular.ttf"));
                }
            }

        }
    }
}
