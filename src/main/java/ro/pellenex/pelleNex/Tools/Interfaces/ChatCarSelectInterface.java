/*
 * One callback that hands the implementer a Car and returns nothing.
 */
package ro.pellenex.pelleNex.Tools.Interfaces;

import ro.pellenex.pelleNex.types.Car;

public interface ChatCarSelectInterface {
    void onCarSelected(Car car);
}
