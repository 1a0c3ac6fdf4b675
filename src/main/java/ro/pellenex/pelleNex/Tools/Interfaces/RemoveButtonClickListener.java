/*
 * One callback that passes a list position together with a vehicle id, returning nothing.
 */
package ro.pellenex.pelleNex.Tools.Interfaces;

public interface RemoveButtonClickListener {
    void onRemoveButtonClicked(int position, int vehicleId);
}
