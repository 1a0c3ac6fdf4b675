/*
 * Holds one trip's summary: id, distance, velocity, three durations, fuel readings, start and
 * arrival times, place and a private flag. The three durations are kept as decimal hours, and each
 * has two getters: one returns the raw double, and one formats it through the static convertTime
 * as h:mm:ss. setDate and setArrivalDate do not store their input as given but cut it down to
 * hours and minutes, so getDate and getArrivalDate return strings like 14:35. convertTimeToView
 * turns a decimal hour value into a row of value-and-unit views for display.
 */
package ro.pellenex.pelleNex.types;

import android.content.Context;
import android.widget.LinearLayout;

import java.io.Serializable;

import ro.pellenex.pelleNex.CustomViews.ValueUnitView;

public class  Route implements Serializable {

	private int id;
	private double distance;
	private double velocity;

	private String mergedIds;

	private double distancetime;
	private double idletime;
	private double timestop;
	private double startFuel;
	private double endFuel;
	private double fuelGauge;
	private double startCanFuel;
	private double endCanFuel;
	private String date;
	private String arrivalDate;
	private String place;
    private boolean isPrivate;

	public Route() {
	}

	public String getArrivalDate() {
		return arrivalDate;
	}


	public String getDate() {
		return date;
	}


	/**
	 * Boxes the primitive field; setDistance and setVelocity take a Double, and passing null to
	 * them throws NullPointerException on unboxing.
	 */
	public Double getDistance() {
		return distance;
	}


	public String getDistancetime() {
		return convertTime(distancetime);
	}

	public double getDistancetimeDouble() {
		return distancetime;
	}


	public double getEndCanFuel() {
		return endCanFuel;
	}


	public double getEndFuel() {
		return endFuel;
	}


	public double getFuelGauge() {
		return fuelGauge;
	}


	public int getId() {
		return id;
	}


	public String getIdletime() {
		return convertTime(idletime);
	}

	public double getIdletimeDouble() {
		return idletime;
	}

	public String getMergedIds() {
		return mergedIds;
	}


	public String getPlace() {
		return place;
	}


	public double getStartCanFuel() {
		return startCanFuel;
	}


	public double getStartFuel() {
		return startFuel;
	}


	public String getTimestop() {
		return convertTime(timestop);
	}

	public double getTimestopDouble() {
		return timestop;
	}

	public Double getVelocity() {
		return velocity;
	}


	public boolean isPrivate() {
		return isPrivate;
	}


	/**
	 * Keeps only the text before the first '+', then takes the part after 'T' when splitting on
	 * 'T' gives exactly two parts, and otherwise keeps all of it. It then keeps the first two
	 * colon fields: an input ending in T14:35:20+02:00 becomes 14:35, and 14:35:20 alone also
	 * becomes 14:35. The remaining time text must contain a colon, or split[1] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setArrivalDate(String dateInRomanianTimeZone) {
		arrivalDate = dateInRomanianTimeZone.split("\\+")[0].split("T").length == 2 ? dateInRomanianTimeZone.split("\\+")[0].split("T")[1] : dateInRomanianTimeZone.split("\\+")[0].split("T")[0];
		String split[] = arrivalDate.split(":");
		arrivalDate = split[0] + ":" + split[1];
	}
	/**
	 * Parses its input exactly as setArrivalDate does, so only hours and minutes are kept.
	 */
	public void setDate(String dateInRomanianTimeZone) {
		date = dateInRomanianTimeZone.split("\\+")[0].split("T").length == 2 ? dateInRomanianTimeZone.split("\\+")[0].split("T")[1]: dateInRomanianTimeZone.split("\\+")[0].split("T")[0];
		String split[] = date.split(":");
		date = split[0] + ":" + split[1];
	}


	public void setDistance(Double distance) {
		this.distance = distance;
	}


	public void setDistancetime(double distancetime) {
		this.distancetime = distancetime;
	}


	public void setEndCanFuel(double endCanFuel) {
		this.endCanFuel = endCanFuel;
	}


	public void setEndFuel(double endFuel) {
		this.endFuel = endFuel;
	}


	public void setFuelGauge(double fuelGauge) {
		this.fuelGauge = fuelGauge;
	}


	public void setId(int id) {
		this.id = id;
	}


	public void setIdletime(double idletime) {
		this.idletime = idletime;
	}


	public void setMergedIds(String mergedIds) {
		this.mergedIds = mergedIds;
	}

	public void setPlace(String place) {
		this.place = place;
	}


	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}


	public void setStartCanFuel(double startCanFuel) {
		this.startCanFuel = startCanFuel;
	}


	public void setStartFuel(double startFuel) {
		this.startFuel = startFuel;
	}


	public void setTimestop(double timestop) {
		this.timestop = timestop;
	}


	public void setVelocity(Double velocity) {
		this.velocity = velocity;
	}


    // Formats a decimal hour value as h:mm:ss
    public static String convertTime(double timeInDecimal) {
        // Truncates at each step rather than rounding: 1.5 gives 1 hour, then 0.5 times 60 gives
        // 30 minutes and 0 seconds, so the result is 1:30:00. Hours are never zero-padded, while
        // minutes and seconds are.
        int hours = Integer.valueOf((int) timeInDecimal);
        double dec = timeInDecimal - hours;
        dec *= 60;
        int minutes = (int) dec;
        dec -= minutes;
        dec *= 60;
        int seconds = (int) dec;
        return hours + ":"
                + ((minutes < 10) ? ("" + "0" + minutes) : minutes + "") + ":"
                + ((seconds < 10) ? ("" + "0" + seconds) : seconds + "");
    }


    /**
     * Splits the value as convertTime does, then builds a horizontal, wrap-content row of
     * ValueUnitView items. Hours and minutes each appear only when above zero, and seconds only
     * when both hours and minutes are zero. For 1.25 the row shows 1 h and 15 min with the seconds
     * dropped; for 0 the row is empty. No fields of this Route are read.
     */
    public LinearLayout convertTimeToView(Context context, double timeInDecimal) {
        int hours = Integer.valueOf((int) timeInDecimal);
        double dec = timeInDecimal - hours;
        dec *= 60;
        int minutes = (int) dec;
        dec -= minutes;
        dec *= 60;
        int seconds = (int) dec;
        LinearLayout time = new LinearLayout(context);
        time.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        time.setLayoutParams(lparams);

        if (hours > 0) {
            ValueUnitView h = new ValueUnitView(context);
            h.setValue("" + hours);
            h.setUnit("h");
            time.addView(h);
        }
        if (minutes > 0) {
            ValueUnitView m = new ValueUnitView(context);
            m.setValue("" + minutes);
            m.setUnit("min");
            time.addView(m);
        }
        if (hours == 0 && minutes == 0 && seconds > 0) {
            ValueUnitView s = new ValueUnitView(context);
            s.setValue("" + seconds);
            s.setUnit("sec");
            time.addView(s);
        }

        return time;
    }
}
