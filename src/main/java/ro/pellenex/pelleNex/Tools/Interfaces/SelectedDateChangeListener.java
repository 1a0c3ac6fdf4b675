/*
 * One callback method with no arguments and no return value, dateChanged.
 */
package ro.pellenex.pelleNex.Tools.Interfaces;

public interface SelectedDateChangeListener {
    void dateChanged();
}
