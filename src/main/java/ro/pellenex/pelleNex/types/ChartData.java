package ro.pellenex.pelleNex.types;

import java.util.HashMap;

import ro.pellenex.pelleNex.Tools.DateTool;

/**
 * One chart sample: time, ignition, speed, tank level and the other measurements keyed by
 * MeasurementType.value.
 */
public class ChartData {
    public boolean ignition;
    public double speed;
    public double tankLevel;
    public HashMap<Long, Double> measurements = new HashMap<>();
    private long date;

    /**
     * Reads the server's timestamp ("yyyy-MM-dd'T'HH:mm:ss" with or without zone, as DateTool).
     */
    public void setDate(String date) {
        this.date = DateTool.getGMTTime(date);
    }

    /**
     * Epoch milliseconds.
     */
    public long getDate() {
        return date;
    }
}
