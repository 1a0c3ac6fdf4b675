/*
 * An AppCompat edit text that replaces its typeface with a bundled font file right after
 * construction, picking the file from the style the view got from its attributes.
 */
package ro.pellenex.pelleNex.CustomFonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class MyEditText extends AppCompatEditText {

    public MyEditText(Context context) {
        super(context);
        init();
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor calls this after super, so any XML textStyle is already applied. Layout
     * editor previews skip asset loading. Only a pure BOLD style gets the bold file; italic,
     * bold-italic and no typeface all get the regular file.
     */
    private void init() {
        if (!isInEditMode()) {
            if (getTypeface() == null) {
                setTypeface(Typeface.createFromAsset(getContext().getAssets(),  "MavenPro-Regular.ttf"));
            } else {
                int style = getTypeface().getStyle();
                if (style == Typeface.BOLD) {
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), "MavenPro-Bold.ttf"));
                } else {
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(),  "MavenPro-Regular.ttf"));
                }
            }

        }
    }
}
