/*
 * Shows each MeasurementType as a row with a colour swatch, a title and a checkbox that mirrors
 * its enabled flag. Tapping anywhere on the row flips enabled on the object itself and updates the
 * checkbox at once. The caller reads the results back through getItems, which returns the same
 * list object.
 */
package ro.pellenex.pelleNex.Listadapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.types.MeasurementType;

public class DataSourceAdapter extends BaseAdapter{
    /**
     * The list object that will be shown in the ListView.
     */
    private ArrayList<MeasurementType> measurementTypes;
    /**
     * The context of the device
     */
    private Context con;

    public DataSourceAdapter(ArrayList<MeasurementType> measurementTypes, Context con) {
        this.measurementTypes = measurementTypes;
        this.con = con;
    }

    @Override
    public int getCount() {
        return measurementTypes.size();
    }

    @Override
    public Object getItem(int i) {
        return measurementTypes.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0.
        return 0;
    }

    /**
     * Returns the adapter's own list, so the enabled flags toggled by row clicks are visible to
     * the caller without copying.
     */
    public ArrayList<MeasurementType> getItems() {
        return measurementTypes;
    }


    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = ((LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.data_source_list_item, null);
        }
        //Get the MeasurementType associated to this list item
        final MeasurementType measurementType = measurementTypes.get(position);
        //Get the views from the view
        final LinearLayout layout = view.findViewById(R.id.layout);
        LinearLayout colorLayout = view.findViewById(R.id.color_layout);
        final CheckBox enabledCheck = view.findViewById(R.id.enabled_check);
        MyTextView title = view.findViewById(R.id.datasource_title);
        //Set the color
        colorLayout.setBackgroundColor(Color.parseColor(measurementType.color));
        //Set the checked status
        enabledCheck.setChecked(measurementType.enabled);
        //Set the title
        title.setText(measurementType.text);
        //Set the color for the current element
        colorLayout.setBackgroundColor(Color.parseColor(measurementType.color));
        // The listener is replaced on every bind, so a recycled row always toggles the
        // MeasurementType it currently shows. set() puts the same object back at its position,
        // which it already held, since enabled was changed in place.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Change the check status
                measurementType.enabled = !measurementType.enabled;
                enabledCheck.setChecked(measurementType.enabled);
                measurementTypes.set(position, measurementType);
            }
        });
        return view;
    }

}
