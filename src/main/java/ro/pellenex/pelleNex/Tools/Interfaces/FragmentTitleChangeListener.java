/*
 * One callback that passes a title string to the implementer, returning nothing.
 */
package ro.pellenex.pelleNex.Tools.Interfaces;

public interface FragmentTitleChangeListener {
    void changeTitle(String title);
}
