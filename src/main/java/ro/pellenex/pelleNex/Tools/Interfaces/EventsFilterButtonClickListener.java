/*
 * Three separate callbacks with no arguments, for done, show-all and cancel.
 */
package ro.pellenex.pelleNex.Tools.Interfaces;

public interface EventsFilterButtonClickListener {
    void doneClick();

    void showAllClick();

    void cancelClick();
}
