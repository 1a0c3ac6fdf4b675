/*
 * Public-field record of a vehicle's status values and check details; checkedUntil is private and
 * is set either directly or from a hex-encoded int.
 */
package ro.pellenex.pelleNex.types;

import ro.pellenex.pelleNex.Tools.DateUtils;

public class HugoCar {
    public int vehicleId = 0;
    public String plate = "";
    public int MA_Status = 0;
    public int GPRS = 0;
    public int GPS = 0;
    public int jump = 0;
    public boolean inHU = false;
    public int ecomotivestatus = 0;
    private long checkedUntil = 0;
    public String checkedByUsername = "-";
    public int errorStatus = 0;
    public int balance = 0;

    public long getCheckedUntil() {
        return checkedUntil;
    }

    public void setCheckedUntil(long value) {
        checkedUntil = value;
    }

    /**
     * Conversion is left to DateUtils.TransformHexToDate, and its result replaces any earlier
     * value.
     */
    public void setCheckedUntilHEX(int value) {

        this.checkedUntil = DateUtils.TransformHexToDate(value);
    }
}
