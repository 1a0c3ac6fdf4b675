/*
 * Holds one worker's name, status id and status text, a last update value, an interval in
 * milliseconds, and the public late and checked fields. The interval is shown as HH:mm:ss through
 * the private parsetime, while late is parsed from text and formatted back to text by DateTool.
 * The no-argument and two-argument constructors set only late and checked, which leaves the name
 * and status null and the numbers zero.
 */
package ro.pellenex.pelleNex.types;

import java.io.Serializable;

import ro.pellenex.pelleNex.Tools.DateTool;
import ro.pellenex.pelleNex.Tools.EcoLog;

public class Worker implements Serializable {

	private static final String TAG = "Worker";
	private String name;
	private int statusID;
	private long lastUpdate;
	private String status;
	private long interval;
	public long late=0;
	public Boolean checked = false;
	
	public Worker(String name, int statusID, long lastUpdate, String status, long interval) {
		this.name=name;
		this.statusID=statusID;
		this.lastUpdate=lastUpdate;
		this.status=status;
		this.interval=interval; 
	}
	
	public long getInterval() {
        return interval;
    }

	// Formats milliseconds as HH:mm:ss
	private String parsetime(long time){
		int seconds = (int) (time / 1000) % 60 ;
		int minutes = (int) ((time / (1000 * 60)) % 60);
		// Hours do not wrap, so 61 hours prints as 61:00:00.
		int hours   = (int) (time / (1000 * 60 * 60));
		String hoursString=""+hours;
		if(hours<=9&&hours>-1) hoursString="0"+hoursString;
		String minutesString=hoursString+":"+minutes;
		if(minutes<=9&&minutes>-1) minutesString=hoursString+":"+"0"+minutes;
		if(seconds<=9&&seconds>-1) return minutesString+":"+"0"+seconds;
		return minutesString+":"+seconds;
	}
	private long timeToLong(String time){
		long result=0;
		String timeSplit[]=time.split(":");
		int mul=1;
		for(int i=timeSplit.length-1;i>=0;i--){
			result+=(Integer.parseInt(timeSplit[i])*1000*mul);
			mul=mul*60;
		}
		return result;
	}

    public String getIntervalString() {
        return parsetime(interval);
    }

	public long getLastUpdate() {
        return lastUpdate;
    }

	public String getLateString(){
		return DateTool.parsetime(late);
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
        return status;
    }

	public int getStatusID() {
		return statusID;
	}

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setLastUpdate(long diferenta) {
        this.lastUpdate = diferenta;
    }

    /**
     * Stores the value parsed by DateTool.timeToLong and logs the raw text under the Worker tag;
     * getLateString formats late back to text through DateTool.parsetime.
     */
    public void setLate(String time){
        late = DateTool.timeToLong(time);
        EcoLog.d(TAG,""+time);
    }


	public void setName(String name) {
		this.name = name;
	}

    public void setStatus(String status) {
        this.status = status;
    }
	
	public void setStatusID(int statusID) {
		this.statusID = statusID;
	}
	public Worker() {
		this.late = 0;
		this.checked = false;
	}
	
	public Worker(long late, Boolean checked){
		this.late = late;
		this.checked = checked;
	}
}
