/*
 * Describes a vehicle reminder with a start and due time, a date or distance type, warning values
 * and a lifecycle state. getVehicleNotificationFromJSON builds it from compact one- or two-letter
 * JSON keys, creating the object and filling it through the setters; other code reads it back
 * through the getters. Times are stored as the long values that DateTool.getGMTTime returns for
 * the date strings.
 */
package ro.pellenex.pelleNex.Database.Types;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import ro.pellenex.pelleNex.Tools.DateTool;

public class VehicleNotification {
    /**
     * The STATE_ values go in the state field. STATE_ALL and STATE_UNKNOWN are negative and sit
     * outside the 0 to 4 range of the others.
     */
    public static final int STATE_ACTIVE = 0;
    public static final int STATE_ALL = -1;
    public static final int STATE_CANCELED = 3;
    public static final int STATE_EXPIRED = 4;
    public static final int STATE_INACTIVE = 1;
    public static final int STATE_RESOLVED = 2;
    public static final int STATE_UNKNOWN = -1000;
    /**
     * The STATUS_ values are a separate scale from 0 to 3 that overlaps the STATE_ numbers
     * (STATUS_EXPIRED and STATE_CANCELED are both 3). A bare number therefore does not say which
     * scale it belongs to.
     */
    public static final int STATUS_EXPIRED = 3;
    public static final int STATUS_OK = 0;
    public static final int STATUS_OVERDUE = 2;
    public static final int STATUS_WARNING = 1;
    private static final String TAG = "VehicleNotification";
    /**
     * TYPE_DATE and TYPE_LENGTH are the only two values the parser writes into type.
     */
    public static final int TYPE_DATE = 13;
    public static final int TYPE_LENGTH = 15;
    private long createdOn;
    private int distanceSinceStart;
    private long dueDate;
    /**
     * The parser never sets id, because the JSON "i" key goes to serverId instead. id stays 0
     * until setId is called.
     */
    private int id;
    private int lastCheckResult;
    private long lastModified;
    private long lastNotified;
    private String licensePlate;
    private String name;
    private int notice_Days;
    private String remarks;
    private int serverId;
    private long startDate;
    private int state;
    private int type;
    private int vehicleId;
    private int warnAfter_KM;

    /**
     * The object is created before any key is read, so the method never returns null. On the first
     * missing or mistyped key, the JSONException is caught, the raw JSON is logged under TAG, and
     * the object is returned with only the earlier fields set. For example, a missing "cr" leaves
     * lastCheckResult, warnAfter_KM and lastNotified at 0.
     */
    public static VehicleNotification getVehicleNotificationFromJSON(JSONObject object, boolean flag) {
        VehicleNotification vehicleNotification = null;
        try {
            vehicleNotification = new VehicleNotification();
            vehicleNotification.setServerId(object.getInt("i"));
            vehicleNotification.setVehicleId(object.getInt("ei"));
            vehicleNotification.setLicensePlate(object.getString("lp"));
            vehicleNotification.setName(object.getString("n"));
            vehicleNotification.setRemarks(object.getString("r"));
            vehicleNotification.setStartDate(DateTool.getGMTTime(object.getString("s")));
            vehicleNotification.setDueDate(DateTool.getGMTTime(object.getString("e")));
            // "d" true gives TYPE_LENGTH, false gives TYPE_DATE.
            vehicleNotification.setType(object.getBoolean("d") ? TYPE_LENGTH : TYPE_DATE);
            vehicleNotification.setDistanceSinceStart(object.getInt("ds"));
            vehicleNotification.setCreatedOn(DateTool.getGMTTime(object.getString("c")));
            vehicleNotification.setLastModified(DateTool.getGMTTime(object.getString("l")));
            vehicleNotification.setState(object.getInt("st"));
            vehicleNotification.setNotice_Days(object.getInt("ws"));
            vehicleNotification.setLastCheckResult(object.getInt("cr"));
            // "wd" is the only optional key. When it is absent or a JSON null, warnAfter_KM
            // becomes 0 instead of ending the parse.
            if (object.isNull("wd")) {
                vehicleNotification.setWarnAfter_KM(0);
            } else {
                vehicleNotification.setWarnAfter_KM(object.getInt("wd"));
            }
            // "nd" is read last, so if it is missing every other field is already filled and only
            // lastNotified keeps its default 0.
            vehicleNotification.setLastNotified(DateTool.getGMTTime(object.getString("nd")));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, object.toString());
        }
        return vehicleNotification;
    }

    public long getCreatedOn() {
        return this.createdOn;
    }

    public int getDistanceSinceStart() {
        return this.distanceSinceStart;
    }

    public long getDueDate() {
        return this.dueDate;
    }

    public int getId() {
        return this.id;
    }

    public int getLastCheckResult() {
        return this.lastCheckResult;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public long getLastNotified() {
        return this.lastNotified;
    }

    public String getLicensePlate() {
        return this.licensePlate;
    }

    public String getName() {
        return this.name;
    }

    public int getNotice_Days() {
        return this.notice_Days;
    }

    public String getRemarks() {
        return this.remarks;
    }

    public int getServerId() {
        return this.serverId;
    }

    public long getStartDate() {
        return this.startDate;
    }

    public int getState() {
        return this.state;
    }

    public int getType() {
        return this.type;
    }

    public int getVehicleId() {
        return this.vehicleId;
    }

    public int getWarnAfter_KM() {
        return this.warnAfter_KM;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public void setDistanceSinceStart(int distanceSinceStart) {
        this.distanceSinceStart = distanceSinceStart;
    }

    public void setDueDate(long dueDate) {
        this.dueDate = dueDate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLastCheckResult(int lastCheckResult) {
        this.lastCheckResult = lastCheckResult;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setLastNotified(long lastNotified) {
        this.lastNotified = lastNotified;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotice_Days(int notice_Days) {
        this.notice_Days = notice_Days;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVehicleId(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setWarnAfter_KM(int warnAfter_KM) {
        this.warnAfter_KM = warnAfter_KM;
    }
}
