/*
 * Supplies rows for a help list, where each row shows an icon and a caption looked up by resource
 * id from the two-column int array given to the constructor. The row count is the array length,
 * and a recycled row view is reused when the list offers one.
 */
package ro.pellenex.pelleNex.Listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ro.pellenex.pelleNex.R;

public class HelpDialogAdapter extends BaseAdapter{
	private Context con;
	private TextView text;
	private ImageView icon;
	/**
	 * Each inner array holds an image resource id at index 0 and a string resource id at index 1;
	 * an inner array shorter than two makes getView throw.
	 */
	private int[][] list;
	private LinearLayout lnl;
	private int selected=-1;
	public HelpDialogAdapter(int[][] list,Context con){
		this.list=list;
		this.con=con;
		
	}

	@Override
	public int getCount() {
		return list.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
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
				convertView = inflater.inflate(R.layout.help_list_item, null);
			}
	        text=(TextView) convertView.findViewById(R.id.help_text);
	        icon=(ImageView) convertView.findViewById(R.id.help_icon);
			
			text.setText(con.getString(list[position][1]));
			icon.setImageResource(list[position][0]);
		
		return convertView;
	}

	public void setSelected(int selected) {
		this.selected = selected;
		this.notifyDataSetChanged();
	}

}
