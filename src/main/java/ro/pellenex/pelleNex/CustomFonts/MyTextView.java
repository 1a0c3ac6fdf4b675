/*
 * A text view whose constructors replace its typeface with a bundled font file chosen by the style
 * from its attributes; FilterView finds its date, car and summary labels as this type.
 */
package ro.pellenex.pelleNex.CustomFonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MyTextView extends AppCompatTextView {

    public MyTextView(Context context) {
        super(context);
        init();
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Skipped in layout editor previews, where assets are not loaded. A null typeface, or any
     * style other than BOLD or ITALIC, gets the regular file. That includes BOLD_ITALIC, whose
     * value 3 matches neither case.
     */
    private void init() {
        if (!isInEditMode()) {
            if (getTypeface() == null) {
                setTypeface(Typeface.createFromAsset(getContext().getAssets(),  "MavenPro-Regular.ttf"));
            } else {
                int style = getTypeface().getStyle();
                switch (style) {
                    case Typeface.BOLD:
                        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "MavenPro-Bold.ttf"));
                        break;
                    case Typeface.ITALIC: {
                        // The italic style is mapped to the medium font weight
                        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "MavenPro-Medium.ttf"));
                        break;
                    }

                    default:
                        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "MavenPro-Regular.ttf"));
                        break;
                }
            }

        }
    }
}
