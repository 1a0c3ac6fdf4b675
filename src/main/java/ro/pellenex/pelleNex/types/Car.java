/*
 * Serializable holder for one vehicle's identity, message counters, device flags and display
 * strings, read and written through plain getters and setters plus a few public fields.
 * lastMessageAge is the one method with logic: it sorts lastMessageTime into one of four age
 * buckets measured from local midnight.
 */
package ro.pellenex.pelleNex.types;

import java.io.Serializable;
import java.util.Calendar;

public class Car implements Serializable {
	private Integer id;
	private Integer vehicledeviceID;
	private String name;
	private String description;
	private String number;
	private int status;
    private int temperatureSensor;
	/**
	 * The Boolean fields start as false rather than null, so their getters unbox without a null
	 * check unless a setter is given null.
	 */
	private Boolean chat = false;
	private Boolean hasHuGo = false;
	private Boolean registeredMA = false;
	private Boolean registeredHuGo = false;
	private int balanceStatus = 1;
	private boolean hasCanFuel=false;
    private boolean hasFuelGauge=false;
	private Integer unreadMessages=0;
	private Integer unDeliveredMessages=0;
	private Integer carUnreadMessages=0;
	/**
	 * Defaults hold until a setter or direct assignment changes them: -1 for btStatus and
	 * preferredFuelSource, 1 for balanceStatus and 0 for the message counters.
	 */
	private Integer btStatus = -1;
	private Integer serverId;
    /**
     * Milliseconds since the epoch, as passed to Calendar.setTimeInMillis in lastMessageAge; the
     * default 0 falls in 1970, which lastMessageAge reports as 2.
     */
    private long  lastMessageTime = 0;
    private String driverName="";
	/**
	 * These public fields are assigned directly by callers and have no setters.
	 */
	public int preferredFuelSource=-1;
    public Double presetConsumption=(double)0;
    public String shortLocation="";
    public String statusAge="";
    public String lastData="";

	public int getBalanceStatus() {
		return this.balanceStatus;
	}

	public Integer getBtStatus() {
		return this.btStatus;
	}

    public Integer getCarUnreadMessages() {
		return this.carUnreadMessages;
	}

	public Boolean getChat() {
		return this.chat;
	}

	public String getDescription() {
		return this.description;
	}

    public String getDriverName() {
        return this.driverName;
    }


	public boolean getHasCanFuel() {
		return this.hasCanFuel;
	}

    public boolean getHasFuelGauge() {
        return this.hasFuelGauge;
    }

	public Boolean getHasHuGo() {
		return this.hasHuGo;
	}

	public Integer getId() {
		return this.id;
	}

	public long getLastMessageTime() {
		return this.lastMessageTime;
	}

	public String getName() {
		return this.name;
	}

	public String getNumber() {
		return this.number;
	}

	public Boolean getRegisteredHuGo() {
		return this.registeredHuGo;
	}


	public Boolean getRegisteredMA()
	{
		return this.registeredMA;
	}

	public Integer getServerId() {
		return this.serverId;
	}

	public int getStatus() {
		return this.status;
	}

	public int getTemperatureSensor() {
		return this.temperatureSensor;
	}

	public Integer getUnDeliveredMessages() {
		return this.unDeliveredMessages;
	}

	public Integer getUnreadMessages() {
		return this.unreadMessages;
	}

	public Integer getVehicledeviceID() {
		return this.vehicledeviceID;
	}

	/**
	 * Computes the age of the last message
	 * @return -1 = year 2012 (no message), 0 = today, 1 = within the last 7 days, 2 = older
	 */
	public int lastMessageAge()
	{
        // Both calendars use the device's default time zone, so the day boundaries follow local
        // time.
        Calendar pointCalendar = Calendar.getInstance(); //position calendar
		pointCalendar.setTimeInMillis(this.lastMessageTime);

        Calendar todayCalendar = Calendar.getInstance(); //today calendar
		todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
		todayCalendar.set(Calendar.MINUTE, 0);
		todayCalendar.set(Calendar.SECOND, 0);
		todayCalendar.set(Calendar.MILLISECOND, 0);

		// This check runs first, so any timestamp in that year returns -1 even if it would
		// otherwise count as recent.
		if (pointCalendar.get(Calendar.YEAR)==2012) return -1;

		// Anything at or after today's local midnight, including future times, returns 0.
		if (!pointCalendar.before(todayCalendar)) return 0; //if point is not before today

		Calendar weekAgoCalendar = Calendar.getInstance(); //7 days ago calendar
		// The cutoff is midnight seven days back, and after() is strict, so a message exactly at
		// that midnight returns 2. On a Wednesday, a message from last Thursday returns 1, while
		// one from the Tuesday eight days earlier returns 2.
		weekAgoCalendar.add(Calendar.DAY_OF_YEAR, -7);
		weekAgoCalendar.set(Calendar.HOUR_OF_DAY, 0);
		weekAgoCalendar.set(Calendar.MINUTE, 0);
		weekAgoCalendar.set(Calendar.SECOND, 0);
		weekAgoCalendar.set(Calendar.MILLISECOND, 0);

		if (pointCalendar.after(weekAgoCalendar)) return 1;

		return 2;
	}

	public void setBalanceStatus(int balanceStatus) {
		this.balanceStatus = balanceStatus;
	}

	public void setBtStatus(Integer btStatus) {
		this.btStatus = btStatus;
	}

    public void setCarUnreadMessages(Integer carUnreadMessages) {
        this.carUnreadMessages = carUnreadMessages;
    }

    /**
     * Maps an integer flag to the boolean: 1 gives true, and any other value, including 0, gives
     * false.
     */
    public void setChat(int i) {
		this.chat = (i == 1);
	}

	public void setDescription(String description) {
		this.description = description;
	}

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

	public void setHasCanFuel(boolean hasCanFuel) {
		this.hasCanFuel = hasCanFuel;
	}

    public void setHasFuelGauge(boolean hasFuelGauge) {
        this.hasFuelGauge = hasFuelGauge;
    }

	public void setHasHuGo(Boolean hasHuGo) {
		this.hasHuGo = hasHuGo;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setLastMessageTime(long lastMessageTime) {
		this.lastMessageTime = lastMessageTime;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setRegisteredHuGo(Boolean registeredHuGo) {
		this.registeredHuGo = registeredHuGo;
	}

	public void setRegisteredMA(Boolean registeredMA) {
		this.registeredMA = registeredMA;
	}

	public void setServerId(Integer serverId) {
		this.serverId = serverId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTemperatureSensor(int temperatureSensor){
		this.temperatureSensor = temperatureSensor;
	}

	public void setUnDeliveredMessages(Integer unDeliveredMessages) {
		this.unDeliveredMessages = unDeliveredMessages;
	}


    public void setUnreadMessages(Integer unreadMessages) {
		this.unreadMessages = unreadMessages;
	}

	public void setVehicledeviceID(Integer vehicledeviceID) {
		this.vehicledeviceID = vehicledeviceID;
	}

}
