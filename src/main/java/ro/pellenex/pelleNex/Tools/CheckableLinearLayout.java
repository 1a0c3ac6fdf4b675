/*
 * A LinearLayout that can be checked. It keeps a checked flag, adds the android state_checked
 * attribute to its drawable state while checked, and swaps its background between a checked
 * drawable and a transparent selector.
 */
package ro.pellenex.pelleNex.Tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import ro.pellenex.pelleNex.R;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

    private boolean mChecked = false;
    private final static int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    public CheckableLinearLayout(Context context, AttributeSet attrs)     {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so mergeDrawableStates has room to append state_checked
        // inside the returned array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // The drawable state is refreshed only when the flag changes, but the background is set on
        // every call, even when the value is the same as before.
        if (checked != mChecked) {
            mChecked = checked;
            refreshDrawableState();

        }
        if(mChecked)
            setBackground((getResources().getDrawable(R.drawable.menuitem_checked_background)));
        else
            setBackground((getResources().getDrawable(R.drawable.selector_transparent)));
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

}
