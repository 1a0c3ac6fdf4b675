/*
 * A plain record of one notification with a numeric type, its message text, a date and an id, each
 * read and written through its own getter and setter.
 */
package ro.pellenex.pelleNex.Database.Types;

/**
 * A row of notification_history. The date is in epoch seconds.
 */
public class NotificationHistory {
    private int id;
    private String message;
    private int type;
    private long date;

    public NotificationHistory() {
    }

    /**
     * Leaves id at 0 until setId is called.
     */
    public NotificationHistory(int type, String message, long date) {
        this.type = type;
        this.message = message;
        this.date = date;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public int getType() {
        return type;
    }

    public long getDate() {
        return date;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
