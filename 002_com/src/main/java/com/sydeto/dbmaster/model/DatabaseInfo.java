package com.sydeto.dbmaster.model;

import java.io.Serializable;

/**
 * A database found on a connection by a connection test: its name, its state as the server
 * reports it (e.g. "ONLINE"), and whether the connection's user can read it.
 */
public class DatabaseInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String state;
    private final boolean readable;

    public DatabaseInfo(String name, String state, boolean readable) {
        this.name = name;
        this.state = state;
        this.readable = readable;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public boolean isReadable() {
        return readable;
    }

    @Override
    public String toString() {
        return name + (state == null ? "" : " " + state) + (readable ? "" : " (not readable)");
    }
}
