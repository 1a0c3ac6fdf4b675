/*
 * Plain holder that links an event id to a vehicle's id, licence plate and name, with a separate
 * id of its own. Every field starts at 0 or null and changes only through its setter.
 */
package ro.pellenex.pelleNex.Database.Types;

public class EventVehicle {
    /**
     * Negative constant kept beside the vehicle id; nothing in this class reads or assigns it.
     */
    public static final int ALL_VEHICLE = -1000;
    private int eventId;
    private int id;
    private int vehicleId;
    private String vehicleLicensePlate;
    private String vehicleName;

    public int getEventId() {
        return this.eventId;
    }

    public int getId() {
        return this.id;
    }

    public int getVehicleId() {
        return this.vehicleId;
    }

    public String getVehicleLicensePlate() {
        return this.vehicleLicensePlate;
    }

    public String getVehicleName() {
        return this.vehicleName;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setVehicleId(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setVehicleLicensePlate(String vehicleLicensePlate) {
        this.vehicleLicensePlate = vehicleLicensePlate;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }
}
