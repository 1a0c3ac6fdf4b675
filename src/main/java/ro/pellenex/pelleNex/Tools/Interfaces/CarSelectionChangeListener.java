/*
 * One callback method with no arguments and no return value, onCarSelectionChanged.
 */
package ro.pellenex.pelleNex.Tools.Interfaces;

public interface CarSelectionChangeListener {
    void onCarSelectionChanged();
}
