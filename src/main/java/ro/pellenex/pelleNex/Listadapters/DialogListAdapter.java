/*
 * Lists predefined messages from a two-column string table and tracks a single selected row. A tap
 * on a row stores its index and calls notifyDataSetChanged, so every visible row rebinds and only
 * the tapped one shows the selected state. The caller then reads the chosen key and text through
 * getSelectedKey and getSelectedValue.
 */
package ro.pellenex.pelleNex.Listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ro.pellenex.pelleNex.R;

/**
 * Class Represents the adapter for each item in the list of predefined messages
 */
public class DialogListAdapter extends BaseAdapter {

    /**
     * -1 until a row is tapped; getSelectedKey and getSelectedValue throw
     * ArrayIndexOutOfBoundsException while it is still -1.
     */
    private int selected = -1;
    private Context con;
    private LinearLayout lnl;
    /**
     * Each row holds a numeric key as text at index 0 and the displayed message at index 1.
     */
    private String[][] list;
    private TextView text;

    public DialogListAdapter(String[][] list, Context con){
        this.list = list;
        this.con = con;
    }

    @Override
    public int getCount() {
        return list.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    /**
     * Integer.parseInt throws NumberFormatException if the key column is not a plain integer.
     */
    public int getSelectedKey() {
        return Integer.parseInt(list[selected][0]);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Key 0 returns an empty string, so a row such as {"0", "None"} yields "" rather than "None".
     */
    public String getSelectedValue() {
        if (getSelectedKey() == 0) {
            return "";
        } else return list[selected][1];
    }

    public View getView(final int i, View view, ViewGroup parent) {
        if (view == null) {
            view = ((LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialod_list_item, null);
        }
        lnl = view.findViewById(R.id.layout);
        text = view.findViewById(R.id.text_predefined);

        lnl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setSelected(i);
            }
        });
        // The selected flag on the layout drives any state-based background on the row.
        if (i == selected)
            lnl.setSelected(true);
        else lnl.setSelected(false);

        text.setText(list[i][1]);

        return view;
    }

    public void setSelected(int i) {
        this.selected = i;
        notifyDataSetChanged();
    }
}
