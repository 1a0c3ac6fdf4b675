/*
 * Plain record of one refuelling: start and end dates as strings, the fuel levels before and
 * after, and the quantity. The no-argument constructor uses empty strings and zeros, so the fields
 * start out non-null.
 */
package ro.pellenex.pelleNex.Database.Types;

public class Refuel {
    public double endFuelLevel;
    public String endDate;
    public double quantity;
    public double startFuelLevel;
    public String startDate;

    public Refuel() {
        this.startDate = "";
        this.endDate = "";
        this.startFuelLevel = 0.0d;
        this.endFuelLevel = 0.0d;
        this.quantity = 0.0d;
    }

    public Refuel(String startDate, String endDate, double startFuelLevel, double endFuelLevel, double quantity) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.startFuelLevel = startFuelLevel;
        this.endFuelLevel = endFuelLevel;
        this.quantity = quantity;
    }
}
