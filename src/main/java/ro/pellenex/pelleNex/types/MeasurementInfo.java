/*
 * Public-field holder pairing a location, position, plate, car and status with a list of
 * measurements; data stays null until assigned.
 */
package ro.pellenex.pelleNex.types;

import java.util.ArrayList;

public class MeasurementInfo {

    public String location = "";
    public double latitude = 0;
    public double longitude = 0;
    public ArrayList<MeasurementType> data = null; // the actual data
    public String licensePlate = "";
    public Car car;
    public String speed = "";
    public int status = 0;
    public String date = "";

}
