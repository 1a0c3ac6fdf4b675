/*
 * Chat or event message with a sender, text, timestamps, delivery status and retry count. The type
 * decides how text is read: for REFUEL, text holds JSON that getRefuel decodes into a Refuel.
 */
package ro.pellenex.pelleNex.types;

public class Message implements Cloneable {
	/**
	 * Values for the type field; MESSAGE is the default, and only REFUEL changes what getRefuel
	 * returns.
	 */
	public final static int MESSAGE = 0;
	public final static int NAVIGATION = 1;
	public final static int REFUEL = 2;
	public final static int HUGO = 3;
    public final static int LOG = 9;

	private int senderId;
	private String text="-"; //refuel json when type is REFUEL
	private long date;
	private long createdOn;
	private long deliveredOn;
	private long readOn;
	
	private int status;
	private int retries;
	private int id;
	private int part;
	private int type=MESSAGE;
    /**
     * size starts at 1 and part at 0 unless they are set.
     */
    private int size=1;

	public  Message(){
	}
	
	/**
	 * Timestamps arrive as int and are widened to long. date, part and type keep their defaults,
	 * so a message built here is a plain MESSAGE with date 0.
	 */
	public  Message(int senderId, String text, int status, int createdOn, int deliveredOn, int readOn, int retries, int id){
		this.senderId = senderId;
		this.text = text;
		this.status = status;
		this.createdOn = createdOn;
		this.deliveredOn = deliveredOn;
		this.readOn = readOn;		
		this.retries = retries;
		this.id = id;

	}

	/**
	 * Field-by-field copy from Object.clone. Every field is a primitive or an immutable String, so
	 * changing a copy through its setters leaves the source unchanged.
	 */
	@Override 
    public  Object clone() throws CloneNotSupportedException { 
        return super.clone(); 
    } 
	

	public long getCreatedOn() {
		return this.createdOn;
	}

	public long getDate() {
		return this.date;
	}

	public long getDeliveredOn() {
		return this.deliveredOn;
	}


	/**
	 * Returns date unchanged; any grouping by day is done by the caller.
	 */
	public long getGroupDay() {
		return this.getDate();
    }
    public int getId() {
        return this.id;
    }

	public int getPart() {
		return this.part;
	}

	public long getReadOn() {
		return this.readOn;
	}

    /**
     * Parses text on every call, so each call builds a new Refuel; for any other type it returns
     * null.
     */
    public Refuel getRefuel(){
        if (this.type==REFUEL)
        {
            return new Refuel(this.text);
        }else
        {
            return null;
        }
    }


	public int getRetries() {
		return this.retries;
	}

	public int getSenderId() {
		return this.senderId;
	}

    public int getSize() {
        return size;
    }

    public int getStatus() {
		return this.status;
	}

	public String getText() {
		return this.text;
	}

    public int getType(){return this.type;}

    public void incrementRetries() {
		this.retries++;
	}

	public void setCreatedOn(long createdOn) {
		this.createdOn = createdOn;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setDeliveredOn(long deliveredOn) {
		this.deliveredOn = deliveredOn;
	}


	public void setId(int id) {
		this.id = id;
	}

	public void setPart(int part) {this.part = part;}

	public void setReadOn(long readOn) {
		this.readOn = readOn;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public void setSenderId(int senderId) {
		this.senderId = senderId;
	}

    public void setSize(int size) {
        this.size = size;
    }

    public void setStatus(int status) {
		this.status = status;
	}

	public void setText(String text) {
		this.text = text;
	}

    public void setType(int type) {
        this.type = type;
    }
}
