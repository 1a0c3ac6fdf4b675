/*
 * A LinearLayout that inflates value_unit_view into itself and shows two labels, a value and its
 * unit, which callers fill through the two setters.
 */
package ro.pellenex.pelleNex.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.R;

public class ValueUnitView  extends LinearLayout {
    private MyTextView valueText;
    private MyTextView unitText;

    /**
     * Every constructor inflates the layout before initView, so both labels are found by id and
     * the setters work right after construction.
     */
    public ValueUnitView(Context context) {
        super(context);
        inflate(context, R.layout.value_unit_view, this);
        initView();
    }
    public ValueUnitView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.value_unit_view, this);
        initView();

    }

    public ValueUnitView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.value_unit_view, this);
        initView();

    }

    /**
     * Looks up the two MyTextView children by id; both setters write straight into these cached
     * references.
     */
    private void initView(){
        valueText=(MyTextView) findViewById(R.id.value_text);
        unitText=(MyTextView) findViewById(R.id.unit_text);
    }

    public void setUnit(String unit) {
        this.unitText.setText(unit);
    }

    public void setValue(String value) {
        this.valueText.setText(value);
    }
}
