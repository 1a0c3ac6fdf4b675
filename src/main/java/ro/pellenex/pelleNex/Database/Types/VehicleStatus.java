/*
 * Plain holder for one vehicle's status: vehicle id, licence plate, a numeric status, the last
 * measurement and a description. The five-argument constructor fills everything except id, which
 * stays 0 until setId is called. The no-argument constructor leaves strings null and numbers 0,
 * for callers that fill the object through the setters.
 */
package ro.pellenex.pelleNex.Database.Types;

public class VehicleStatus {
    private String description;
    private int id;
    private int lastMeasurement;
    private String licensePlate;
    private int status;
    private int vehicleId;

    /**
     * id is separate from vehicleId and is not one of the parameters.
     */
    public VehicleStatus(int vehicleId, String licensePlate, int status, int lastMeasurement, String description) {
        this.vehicleId = vehicleId;
        this.licensePlate = licensePlate;
        this.status = status;
        this.lastMeasurement = lastMeasurement;
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public int getId() {
        return this.id;
    }

    public int getLastMeasurement() {
        return this.lastMeasurement;
    }

    public String getLicensePlate() {
        return this.licensePlate;
    }

    public int getStatus() {
        return this.status;
    }

    public int getVehicleId() {
        return this.vehicleId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLastMeasurement(int lastMeasurement) {
        this.lastMeasurement = lastMeasurement;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setVehicleId(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    public VehicleStatus() {
    }
}
