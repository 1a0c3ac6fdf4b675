/*
 * One callback that passes a clicked list position to the implementer, returning nothing.
 */
package ro.pellenex.pelleNex.Tools.Interfaces;

public interface ListItemClickListener {
    void onItemClicked(int position);
}
