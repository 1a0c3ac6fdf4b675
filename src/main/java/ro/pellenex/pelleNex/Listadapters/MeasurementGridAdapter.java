/*
 * Backs a grid of measurement cells, each showing a type's numeric value followed by its unit and
 * a swatch filled with that type's color. The adapter reads straight from the list handed to its
 * constructor, so changes to that list appear once notifyDataSetChanged is called.
 */
package ro.pellenex.pelleNex.Listadapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.types.MeasurementType;

public class MeasurementGridAdapter extends BaseAdapter  {

    private ArrayList<MeasurementType> measurementTypes;
    private Context con;

    public MeasurementGridAdapter(ArrayList<MeasurementType> types, Context con) {
        this.measurementTypes = types;
        this.con = con;
    }

    @Override
    public int getCount() {
        return measurementTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return measurementTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Returns the backing list itself, not a copy, so edits made through it change what the grid
     * shows.
     */
    public ArrayList<MeasurementType> getItems() {
        return measurementTypes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.measurement_grid_item, null);
        }

        MeasurementType measurementType = measurementTypes.get(position);
        TextView tv = (TextView)convertView.findViewById(R.id.datasource_title);
        LinearLayout liv = (LinearLayout) convertView.findViewById(R.id.color_layout);
        tv.setText(measurementType.getNumeric_value() + " " + measurementType.unit);
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException otherwise, so each type's color string must be in such a form.
        liv.setBackgroundColor(Color.parseColor(measurementType.color));

        return convertView;
    }

}
