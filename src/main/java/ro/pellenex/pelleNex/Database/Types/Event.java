/*
 * Holds one event record, either read from JSON or built directly. eventJSON_Parser fills a new
 * instance through its setters, and the getters return the values. The event id lives in a single
 * field: getId and getEventId both read it, and setId and setEventId both write it, so either pair
 * can be used.
 */
package ro.pellenex.pelleNex.Database.Types;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    private String carLicensePlate;
    private String endDate;
    private String eventId;
    private int eventStatus;
    private int eventType;
    private String startDate;
    private double value;
    private int vehicleId;

    /**
     * Reads keys in a fixed order and stops at the first one that is missing or unreadable. It
     * catches the JSONException and returns the event filled up to that point, so the result is
     * never null. For example, if "EventTypeId" is absent, id and status are set, but type,
     * vehicle id, plate and value stay 0 or null.
     */
    public static Event eventJSON_Parser(JSONObject object, boolean flag) {
        Event event = new Event();
        try {
            // StartDate and EndDate are optional. isNull is true for an absent key or a JSON null,
            // and the field is then left null instead of ending the parse.
            if (!object.isNull("StartDate")) {
                event.setStartDate(object.getString("StartDate"));
            }
            if (!object.isNull("EndDate")) {
                event.setEndDate(object.getString("EndDate"));
            }
            event.setId(object.getString("EventId"));
            event.setEventStatus(object.getInt("EventStatusId"));
            event.setEventType(object.getInt("EventTypeId"));
            event.setVehicleId(object.getInt("VehicleId"));
            event.setCarLicensePlate(object.getString("VehicleLicensePlate"));
            event.setValue(object.getDouble("NumericValue"));
            return event;
        } catch (JSONException e) {
            e.printStackTrace();
            return event;
        }
    }

    public String getCarLicensePlate() {
        return this.carLicensePlate;
    }

    public String getEndDate() {
        return this.endDate;
    }

    public String getEventId() {
        return this.eventId;
    }

    public int getEventStatus() {
        return this.eventStatus;
    }

    public int getEventType() {
        return this.eventType;
    }

    public String getId() {
        return this.eventId;
    }

    public String getStartDate() {
        return this.startDate;
    }

    public double getValue() {
        return this.value;
    }

    public int getVehicleId() {
        return this.vehicleId;
    }

    public void setCarLicensePlate(String carLicensePlate) {
        this.carLicensePlate = carLicensePlate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setEventStatus(int eventStatus) {
        this.eventStatus = eventStatus;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setId(String eventId) {
        this.eventId = eventId;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setVehicleId(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * Leaves strings null and numbers 0, which is the state the parser starts from before any key
     * is read.
     */
    public Event() {
    }

    /**
     * Takes the value as an int and widens it to double, and leaves vehicleId at 0. The
     * eight-argument form is the one that sets the vehicle id.
     */
    public Event(String eventId, String carLicensePlate, String startDate, String endDate, int eventType, int eventStatus, int value) {
        this.eventId = eventId;
        this.carLicensePlate = carLicensePlate;
        this.startDate = startDate;
        this.endDate = endDate;
        this.eventType = eventType;
        this.eventStatus = eventStatus;
        this.value = (double) value;
    }

    public Event(String eventId, String carLicensePlate, String startDate, String endDate, int eventType, int eventStatus, double value, int vehicleId) {
        this.eventId = eventId;
        this.carLicensePlate = carLicensePlate;
        this.startDate = startDate;
        this.endDate = endDate;
        this.eventType = eventType;
        this.eventStatus = eventStatus;
        this.value = value;
        this.vehicleId = vehicleId;
    }
}
