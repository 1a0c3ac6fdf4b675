/*
 * One callback that passes a list position and a checked flag, returning nothing.
 */
package ro.pellenex.pelleNex.Tools.Interfaces;

public interface ListItemCheckedChangeListener {
    void onListItemCheckedChange(int position, boolean checked);
}
