package ro.pellenex.pelleNex.types;

import java.io.Serializable;

/**
 * An event type id with its shown name.
 */
public class EventType implements Serializable {
    private int id;
    private String name;

    public EventType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
