/*
 * One callback method with no arguments and no return value, onBackClick.
 */
package ro.pellenex.pelleNex.Tools.Interfaces;

public interface ChatListener {
    void onBackClick();
}
