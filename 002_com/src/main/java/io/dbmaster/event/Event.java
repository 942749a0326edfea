package io.dbmaster.event;

/**
 * Something that happened in the server: its type (e.g. "create-app", "update-Table") and the
 * object it concerns.
 */
public class Event {

    private final String type;
    private final Object data;

    public Event(String type, Object data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
