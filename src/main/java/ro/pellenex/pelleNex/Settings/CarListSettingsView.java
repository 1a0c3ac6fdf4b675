/*
 * Custom ConstraintLayout that inflates the car-list settings layout into itself and hands it to
 * CarListSettings. Placing this view in a layout is therefore enough to get working preference
 * checkboxes.
 */
package ro.pellenex.pelleNex.Settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import ro.pellenex.pelleNex.R;

public class CarListSettingsView extends ConstraintLayout {

    private Context context;


    public CarListSettingsView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.car_list_item_settings, this, true);

        // Runs during construction, before the view has a parent, so getRootView returns this
        // view, whose inflated children hold the checkbox ids.
        CarListSettings settings = new CarListSettings(this.getRootView(), context);
    }

    public CarListSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public CarListSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }
}
