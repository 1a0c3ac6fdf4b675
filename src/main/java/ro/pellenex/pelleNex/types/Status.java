/*
 * Holds a vehicle status record with its ids, type and two times stored as strings. A time may be
 * set from a millisecond count, which parsetime formats as HH:mm:ss, or set directly as text. The
 * Double getters turn the stored text back into milliseconds with timeToDouble, so they need text
 * holding at least three colon-separated integers.
 */
package ro.pellenex.pelleNex.types;

import java.io.Serializable;

public class Status implements Serializable {

	private int id;

	private int vehicle;

	private int serverId;
	
	private String oldtime;

	private String recenttime;

	private int type;


	public int getId() {
		return id;
	}

	public String getOldtime() {
		return oldtime;
	}
	
	public double getOldtimeDouble() {
		return timeToDouble(oldtime);
	}

	public String getRecenttime() {
		return recenttime;
	}
	
	public Double getRecenttimeDouble() {
		return timeToDouble(recenttime);
	}

	public int getServerId() {
		return serverId;
	}

	public int getType() {
		return type;
	}

	public int getVehicle() {
		return vehicle;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setOldtime(Double time) {
		this.oldtime = parsetime(time);
	}
	
	public void setOldtime(String time) {
		this.oldtime = time;
	}

	public void setRecenttime(Double time) {
		this.recenttime = parsetime(time);
	}
	
	public void setRecenttime(String time) {
		this.recenttime = time;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setVehicle(int vehicle) {
		this.vehicle = vehicle;
	}
	
	// Formats milliseconds as HH:mm:ss; negative values give an empty string
	private String parsetime(Double time) {
		// For example, 3,725,000 ms gives 5 seconds, 62 minutes wrapped to 2, and 1 hour,
		// producing 01:02:05; hours are not wrapped at 24. A value stored from a negative time is
		// empty and cannot be read back by the Double getters.
		if(time<0)
			return "";
		int seconds = (int) (time / 1000) % 60 ;
		int minutes = (int) ((time / (1000 * 60)) % 60);
		int hours   = (int) ((time / (1000 * 60 * 60)));
		String hoursString=""+hours;
		if(hours<=9&&hours>-1) hoursString="0"+hoursString;
		String minutesString=hoursString+":"+minutes;
		if(minutes<=9&&minutes>-1) minutesString=hoursString+":"+"0"+minutes;
		if(seconds<=9&&seconds>-1) return minutesString+":"+"0"+seconds;
		return minutesString+":"+seconds;
	}
	
	/**
	 * Reverses parsetime by summing the hours, minutes and seconds as milliseconds, so 01:02:05
	 * gives 3,725,000; any fields after the third are ignored.
	 */
	private Double timeToDouble(String time){
		double result=0;
		String timeSplit[]=time.split(":");
		result+=(Integer.parseInt(timeSplit[0])*60*60*1000);
		result+=(Integer.parseInt(timeSplit[1])*60*1000);
		result+=(Integer.parseInt(timeSplit[2])*1000);
		return result;
	}

}
