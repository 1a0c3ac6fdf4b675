/*
 * Fills a list of vehicle status rows, each showing an icon for the status type, the vehicle
 * number and a recent-time value under localized labels, on alternating dark backgrounds. The
 * looked-up views are kept in fields and overwritten on every getView call, so they only ever
 * refer to the row being bound at that moment.
 */
package ro.pellenex.pelleNex.Listadapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ro.pellenex.pelleNex.R;
import ro.pellenex.pelleNex.types.Status;

public class NotifiAdapter extends BaseAdapter {
	private final static String TAG="NotifiAdapter";
	private Context con;
	private ArrayList<Status> list;
	private ImageView status;
	private TextView number;
	private TextView min;
	private LinearLayout ll;
	 public NotifiAdapter(ArrayList<Status> nnn,Context con){
		this.con=con;
		list=nnn;
		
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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			  LayoutInflater inflater = (LayoutInflater) 
				  con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.statuslistitem, null);
			}
		number=(TextView) convertView.findViewById(R.id.number);
		status=(ImageView) convertView.findViewById(R.id.status);
		min=(TextView) convertView.findViewById(R.id.min);
		ll=(LinearLayout) convertView.findViewById(R.id.main);
		Status s=list.get(position);
	// Types 1 to 4 map to the stationary, moving, not-connected and stopped icons; any other value
	// shows the warning icon.
	switch(s.getType()){
			case 1: status.setImageResource(R.drawable.status_stationary);break;
			case 2: status.setImageResource(R.drawable.status_moving);break;
			case 3: status.setImageResource(R.drawable.status_notconnected);break;
			case 4: status.setImageResource(R.drawable.status_stopped);break;
			default: status.setImageResource(R.drawable.status_warning);break;
		}
	// Each text is the label, a colon, then the value, with no space between.
	number.setText(con.getResources().getString(R.string.number)+":"+s.getVehicle());
	min.setText(con.getResources().getString(R.string.min)+":"+s.getRecenttime());

	
	// Odd positions get black and even ones a very dark gray; the color is set on every call
	// because a recycled row keeps its previous one.
	if(position%2==1){
		ll.setBackgroundColor(Color.BLACK);  
	}else{
		ll.setBackgroundColor(Color.parseColor("#1E1F1E"));
	}
	return convertView;
	}
}
