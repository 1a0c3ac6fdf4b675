/*
 * Spinner adapter over a string array whose drop-down list hides the entry at one chosen index. It
 * does this by returning a GONE view for that position.
 */
package ro.pellenex.pelleNex.Listadapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SpinnerAdapter extends ArrayAdapter<String> {

    private int hidingItemIndex;

    public SpinnerAdapter(Context context, int textViewResourceId, String[] objects, int hidingItemIndex) {
        super(context, textViewResourceId, objects);
        this.hidingItemIndex = hidingItemIndex;

    }

    // The item at hidingItemIndex is replaced by an invisible view in the drop-down list
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // An index of -1, or one outside the array, hides nothing. The else branch passes null
        // instead of convertView so that a recycled GONE view is never reused for a visible item.
        if (position == hidingItemIndex){
            TextView invisibleView = new TextView(getContext() );
            invisibleView.setVisibility(View.GONE);
            return invisibleView;

        } else {return super.getDropDownView(position, null, parent);
        }
    }
    private void setItemInvisible( int position ) { }
}
