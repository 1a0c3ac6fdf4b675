/*
 * Lists points of interest, each row showing name, description, area in a unit chosen by size, a
 * status color swatch, a circle or polygon icon and a progress percentage. Rows alternate between
 * black and gray selector backgrounds by position, set on every call so recycled rows pick up the
 * right one.
 */
package ro.pellenex.pelleNex.Listadapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ro.pellenex.pelleNex.Database.Types.POI;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.MultiTool;

public class POI_List_Adapter extends ArrayAdapter<POI> {

    private Context con;

    public POI_List_Adapter(Context context, List<POI> items) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        POI poiItem = getItem(position);

        View listItemView;
        if (convertView == null) {
            listItemView = LayoutInflater.from(getContext()).inflate(R.layout.poi_listitem, parent, false);
        } else {
            listItemView = convertView;
        }

        TextView poiName = listItemView.findViewById(R.id.poi_name);
        TextView poiDescription = listItemView.findViewById(R.id.poi_deswcription);

        TextView area = listItemView.findViewById(R.id.poi_area);
        TextView progress = listItemView.findViewById(R.id.progress_text);

        RelativeLayout poiType = listItemView.findViewById(R.id.poi_type_layout);
        ImageView imageView = listItemView.findViewById(R.id.poi_type);
        LinearLayout containerlayout = listItemView.findViewById(R.id.containerlayout);

        if (position % 2 == 1) {
            containerlayout.setBackgroundResource(R.drawable.selector_listtem_black);

        } else {
            containerlayout.setBackgroundResource(R.drawable.selector_listitem_gray);
        }

        poiName.setText(poiItem.name);
        poiDescription.setText(poiItem.description);

        String area_value;
        // Area is in square kilometres and the unit follows its size: values of 1 or more stay in
        // km2, 0.25 is multiplied by 100 to give 25 ha, and 0.0005 is multiplied by a million to
        // give 500 m2. Since 0.001 km2 is 0.1 ha, hectare values run from 0.1 up to just under
        // 100.
        if (poiItem.area >= 1) {
            area_value = MultiTool.round(poiItem.area, 2) + "km2";
        } else if (poiItem.area >= 0.001) {
            area_value = MultiTool.round(poiItem.area * 100, 2) + "ha";
        } else {
            area_value = (int) MultiTool.round(poiItem.area * 1000 * 1000, 0) + "m2";
        }
        area.setText(area_value);

        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
        // poiStatusColor must hold a valid color string.
        poiType.setBackgroundColor(Color.parseColor(poiItem.poiStatusColor));
        if (poiItem.type == POI.CIRCLE) {
            imageView.setImageResource(R.drawable.ic_circle);
        } else {
            imageView.setImageResource(R.drawable.ic_polygon);
        }

        // Progress of -1 or lower shows as blank; any higher value is cast to int before the
        // percent sign is added.
        if (poiItem.progress > -1) {
            progress.setText((int) poiItem.progress + "%");
        } else {
            progress.setText("");
        }
        return listItemView;
    }
}
