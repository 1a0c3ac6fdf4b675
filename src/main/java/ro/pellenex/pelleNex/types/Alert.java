package ro.pellenex.pelleNex.types;

/**
 * One alarm line of the status service: type 1 solved, 2 status change, 3 HuGo or system,
 * 4 threshold or no internet, 5 late worker.
 */
public class Alert {
    private int type;
    private String text;

    public Alert(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
