/*
 * Binds five checkboxes in a car-list settings layout to boolean flags in Preferences. The
 * constructor looks up each box in the given view and sets its state from the stored flag. It then
 * attaches a listener that writes every later toggle back to that same flag, so the saved state
 * lives only in preferences.
 */
package ro.pellenex.pelleNex.Settings;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.Preferences;

public class CarListSettings {

    /**
     * Null when the constructor got a null context; every read below checks this first.
     */
    private Preferences preferences;
    private Context context;

    private View view;

    private CheckBox locationCheckBox;
    private CheckBox lastDataCheckBox;
    private CheckBox mapCheckBox;
    private CheckBox shareCheckBox;
    private CheckBox infoCheckBox;

    /**
     * All binding happens here. The object has no role afterwards beyond the listeners it
     * installs, which keep a reference to it.
     */
    public CarListSettings(View view, Context context) {
        this.view = view;
        this.context = context;

        // A null context leaves preferences null. The boxes then keep their layout state, and the
        // location box's listener skips saving.
        if (context != null) {
            preferences = new Preferences(context);
        }

        // With a null view, or an id missing from the layout, the box stays null and its block
        // below is skipped.
        if (view != null) {
            locationCheckBox = (CheckBox) view.findViewById(R.id.location_checkbox);
            lastDataCheckBox = (CheckBox) view.findViewById(R.id.last_data_checkbox);
            mapCheckBox = (CheckBox) view.findViewById(R.id.map_button_checkbox);
            shareCheckBox = (CheckBox) view.findViewById(R.id.share_button_checkbox);
            infoCheckBox = (CheckBox) view.findViewById(R.id.info_button_checkbox);
        }

        if (locationCheckBox != null) {
            if (preferences != null) {
                // The stored value is applied before the listener is attached, so this initial
                // setChecked does not write back to preferences.
                locationCheckBox.setChecked(preferences.getCarListLocationEnabled());
            }
            locationCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (preferences != null) {
                        preferences.setCarListLocationEnabled(isChecked);
                    }
                }
            });
        }
        if (lastDataCheckBox != null) {
            if (preferences != null) {
                lastDataCheckBox.setChecked(preferences.getCarListLastDataEnabled());
            }
            lastDataCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle is persisted at once; there is no separate save step.
                    preferences.setCarListLastDataEnabled(isChecked);
                }
            });
        }

        if (mapCheckBox != null) {
            if (preferences != null) {
                mapCheckBox.setChecked(preferences.getCarListMapButtonEnabled());
            }
            mapCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    preferences.setCarListMapButtonEnabled(isChecked);
                }
            });
        }

        if (shareCheckBox != null) {
            if (preferences != null) {
                shareCheckBox.setChecked(preferences.getCarLisShareButtonEnabled());
            }
            shareCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    preferences.setCarLisShareButtonEnabled(isChecked);
                }
            });
        }

        if (infoCheckBox != null) {
            if (preferences != null) {
                infoCheckBox.setChecked(preferences.getCarListInfoButtonEnabled());
            }
            infoCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    preferences.setCarListInfoButtonEnabled(isChecked);
                }
            });
        }
    }
}
