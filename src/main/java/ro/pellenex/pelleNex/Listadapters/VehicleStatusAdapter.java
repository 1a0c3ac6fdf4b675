/*
 * Binds VehicleStatus entries to car list rows, each showing a status icon, the plate and a
 * description. The selected row gets a fixed highlight color, and the other rows alternate between
 * two fixed colors by position. Neither setList nor setSelecteditem calls notifyDataSetChanged, so
 * their changes appear only when the list is next notified or redrawn.
 */
package ro.pellenex.pelleNex.Listadapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ro.pellenex.pelleNex.Database.Types.VehicleStatus;
import ro.pellenex.pelleNex.MyApplication;
import ro.pellenex.pelleNex.R;

public class VehicleStatusAdapter extends BaseAdapter {
	private ArrayList<VehicleStatus> list;
	private Context con;
	private MyApplication myApplication;
	private ImageView status;
	private TextView name;
	private TextView number;
	private TextView chattext;
	private RelativeLayout rl;
	private RelativeLayout chaticonlayout;
	private ImageView chaticon;
	private int selecteditem = -1;
	private int prevselecteditem  =-1;

	public VehicleStatusAdapter(ArrayList<VehicleStatus> l,Context c){
		con = c;
		list = l;
		// The cast requires the application context to be a MyApplication; any other type throws
		// ClassCastException.
		myApplication = (MyApplication) c.getApplicationContext();
	}
	@Override
	public int getCount() {
		return list.size();
	}
	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}
	@Override
	public long getItemId(int arg0) {
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup paret) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.carlistitem, null);

        }
        number = (TextView) convertView.findViewById(R.id.number);
        status = (ImageView) convertView.findViewById(R.id.status);
        name = (TextView) convertView.findViewById(R.id.name);
        rl = (RelativeLayout)convertView.findViewById(R.id.main);
        chaticonlayout = (RelativeLayout)convertView.findViewById(R.id.right);

        VehicleStatus itm = list.get(position);
        // 1 = stationary, 2 = moving, 3 = not connected, 4 = stopped
        switch(itm.getStatus()) {
            case 1:
                status.setImageResource(R.drawable.status_stationary);
                break;
            case 2:
                status.setImageResource(R.drawable.status_moving);
                break;
            case 3:
                status.setImageResource(R.drawable.status_notconnected);
                break;
            case 4:
                status.setImageResource(R.drawable.status_stopped);
                break;
            // Any status code other than 1 to 4 shows the warning icon.
            default:
                status.setImageResource(R.drawable.status_warning);
                break;
        }
        number.setText(itm.getLicensePlate());
        name.setText(itm.getDescription());
 // The selection test runs before the parity test so the highlight wins. Every branch sets a
 // color, so a recycled row never keeps its old background.
 if(position == selecteditem){
	 rl.setBackgroundColor(Color.parseColor("#5d2d55"));
 }else{
	 
	 if(position % 2 == 0){
		 rl.setBackgroundColor(Color.parseColor("#000000"));
	 }else{
		 rl.setBackgroundColor(Color.parseColor("#1E1F1E"));
	 }
 }
 
		return convertView;
	}
	/**
	 * Replaces the list reference itself; later changes to l show through this adapter.
	 */
	public void setList(ArrayList<VehicleStatus> l){
		list = l;
	}
	/**
	 * Keeps the previous position in prevselecteditem before storing the new one, which may be -1
	 * to mean no selection.
	 */
	public void setSelecteditem(int pos){
		prevselecteditem = selecteditem;
		selecteditem = pos;
		

	}

}
