/*
 * Binds a list of Route objects to rows, where each row has two optional sections. The stop
 * section shows the place, the arrival date and the stop duration, and appears only when the stop
 * time is positive. The driving section shows distance, velocity, driving time and the start date,
 * and appears only when the driving time is positive. Alongside the rows, the adapter keeps a set
 * of checked positions that setchecked keeps contiguous, and that deselectAll, selectAll and
 * getselectedIds clear, fill or turn into route ids. Every method that changes the checked set
 * calls notifyDataSetChanged so the list redraws.
 */
package ro.pellenex.pelleNex.Listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;
import java.util.ArrayList;

import ro.pellenex.pelleNex.CustomFonts.MyTextView;
import ro.pellenex.pelleNex.CustomViews.ValueUnitView;
import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.Tools.UnitTools;
import ro.pellenex.pelleNex.types.Route;

public class RoadAdapter extends BaseAdapter {

    private ArrayList<Route> list;
    private Context con;
    private int selected = -1;
    private boolean multiselect = false;
    private LinearLayout lnl;

    private MyTextView place;
    private MyTextView date;
    private MyTextView distance;
    private MyTextView velocity;
    private MyTextView distancetime;
    private MyTextView timestop;
    private CheckBox itemCheck;
    private LinearLayout timeStopContainer;
    private LinearLayout stopContainer;
    private LinearLayout ignitionContainer;
    private LinearLayout distanceTimeContainer;
    private LinearLayout distanceContainer;
    private LinearLayout velocityContainer;
    /**
     * Holds positions in list, not route ids, in insertion order, so it is not necessarily sorted.
     */
    private ArrayList<Integer> checkeditems;
    public String startdate;
    public String enddate;
    private MyTextView startDate;
    private ImageView ignitionImage;
    private ImageView stoppedImage;


    public RoadAdapter(ArrayList<Route> list, Context c ) {
        super();
        this.list = list;
        this.con = c;
        checkeditems = new ArrayList<>();
    }

    /**
     * Scans the checked positions for the smallest and largest value and reports whether index is
     * one of them. Example: with 4, 5 and 6 checked, 4 and 6 return true and 5 returns false.
     */
    private boolean checkIfMaxOrMin(int index) {
        int min = 9999;
        int max = -1;
        for (int i = 0; i < checkeditems.size(); i++) {
            int curr = checkeditems.get(i);
            if (curr < min) {
                min = curr;
            }
            if (curr > max) {
                max = curr;
            }
        }
        return index == min || index == max;
    }

    public void deselectAll(){
        checkeditems.clear();
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so route ids are read through getselectedIds instead.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given, so every view below may still show data from a
        // different route until it is reset.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.routelistitem_v2, null);
        }
        // The view fields are looked up again on each call and always point at the row currently
        // being bound.
        lnl = (LinearLayout) convertView.findViewById(R.id.routelayout);
        place = (MyTextView) convertView.findViewById(R.id.place);
        date = (MyTextView) convertView.findViewById(R.id.date);
        distance = (MyTextView) convertView.findViewById(R.id.distance);
        velocity = (MyTextView) convertView.findViewById(R.id.velocity);
        distancetime = (MyTextView) convertView.findViewById(R.id.distancetime);
        timestop = (MyTextView) convertView.findViewById(R.id.timestop);
        itemCheck = (CheckBox) convertView.findViewById(R.id.multiplecheck);
        timeStopContainer = (LinearLayout) convertView.findViewById(R.id.timestop_container);
        stopContainer = (LinearLayout) convertView.findViewById(R.id.stop_container);
        ignitionContainer = (LinearLayout) convertView.findViewById(R.id.ignition_container);
        distanceTimeContainer = (LinearLayout) convertView.findViewById(R.id.distancetime_container);
        distanceContainer = (LinearLayout) convertView.findViewById(R.id.distance_container);
        velocityContainer = (LinearLayout) convertView.findViewById(R.id.velocity_container);
        startDate = (MyTextView) convertView.findViewById(R.id.started_date);
        ignitionImage = (ImageView) convertView.findViewById(R.id.ignition_image);
        stoppedImage = (ImageView) convertView.findViewById(R.id.stopped_image);

        Route r = list.get(position);

        if (r.getTimestopDouble() > 0) {
            stopContainer.setVisibility(View.VISIBLE);
            place.setText(r.getPlace());
            date.setText(r.getArrivalDate());
            // The recycled row still holds the previous route's time view, so it must be removed
            // first; otherwise the views pile up.
            timeStopContainer.removeAllViews();
            timeStopContainer.addView(r.convertTimeToView(con, r.getTimestopDouble()));
            // Private routes get a dark_gray filter on the icon. Other routes get a transparent
            // one, which also clears any filter left on a recycled row.
            if(r.isPrivate())
                stoppedImage.setColorFilter(ContextCompat.getColor(con, R.color.dark_gray));
            else
                stoppedImage.setColorFilter(ContextCompat.getColor(con, R.color.transparent));

        } else {
            stopContainer.setVisibility(View.GONE);
        }

        if (r.getDistancetimeDouble() > 0) {
            ignitionContainer.setVisibility(View.VISIBLE);
            distanceTimeContainer.removeAllViews();
            distanceTimeContainer.addView(r.convertTimeToView(con, r.getDistancetimeDouble()));

            distanceContainer.removeAllViews();

            ValueUnitView vu = new ValueUnitView(con);
            // The "#.#" pattern keeps at most one fractional digit and drops a trailing zero, so
            // 12.34 becomes "12.3" and 7.0 becomes "7".
            vu.setValue(new DecimalFormat("#.#").format(r.getDistance()));
            vu.setUnit(UnitTools.getDistanceUnit());
            distanceContainer.addView(vu);

            velocityContainer.removeAllViews();
            vu = new ValueUnitView(con);
            vu.setValue(new DecimalFormat("#.#").format(r.getVelocity()));
            vu.setUnit(UnitTools.getSpeedUnit());
            velocityContainer.addView(vu);
            startDate.setText(r.getDate());
            if(r.isPrivate())
                ignitionImage.setColorFilter(ContextCompat.getColor(con, R.color.dark_gray));
            else
                ignitionImage.setColorFilter(ContextCompat.getColor(con, R.color.transparent));
        } else {
            ignitionContainer.setVisibility(View.GONE);
        }
        // Both sections can be visible at once, or both hidden when both durations are zero or
        // less.
        return convertView;
    }

    /**
     * Maps each checked position to its route id in checkeditems order. Each position must still
     * be a valid index into list, or get throws.
     */
    public long[] getselectedIds() {
        long[] tmp = new long[checkeditems.size()];
        for (int i = 0; i < checkeditems.size(); i++) {
            tmp[i] = list.get(checkeditems.get(i)).getId();
        }
        return tmp;
    }

    /**
     * Adds every position from 0 to size-1, which is contiguous and so matches the rule setchecked
     * keeps.
     */
    public void selectAll(){
        checkeditems.clear();
        for(int i=0;i<list.size();i++){
            checkeditems.add(i);
        }
        notifyDataSetChanged();
    }

    public void setMultiselect(boolean multiselect) {
        this.multiselect = multiselect;

    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    // Selection stays contiguous: items can only be added next to it and removed from its ends.
    public void setchecked(int position) {
        // An unchecked position is added only when the set is empty or a neighbour is checked.
        // Example: with 4 and 5 checked, 6 is added but 8 is ignored. With 4, 5 and 6 checked,
        // unchecking 5 is ignored and unchecking 6 removes it.
        if (!checkeditems.contains(position)) {

            if(checkeditems.contains(position-1) || checkeditems.contains(position+1) || checkeditems.size() ==0){

                checkeditems.add(position);
            }

        } else {
            if(checkIfMaxOrMin(position)){
                // Removes by index found with indexOf, because remove(int) on a list of Integer
                // removes by index, not by value.
                int index = checkeditems.indexOf(position);
                checkeditems.remove(index);
            }
        }
        // Runs even when the click was ignored, so the list redraws either way.
        notifyDataSetChanged();
    }
}
