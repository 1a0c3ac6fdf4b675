/*
 * One callback method with no arguments and no return value, searchVehicle.
 */
package ro.pellenex.pelleNex.Tools.Interfaces;

public interface VehicleSearchListener {
    void searchVehicle();
}
