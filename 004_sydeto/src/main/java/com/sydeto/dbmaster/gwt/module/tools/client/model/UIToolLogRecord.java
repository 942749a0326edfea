/*
 * Holds one tool log line that serves both as a grid row and as a pushed event. get answers the
 * date, severity and message keys from the fields and passes any other key to the base entity.
 * executionId and index can be reached only through their getters and setters, not through get.
 */
package com.sydeto.dbmaster.gwt.module.tools.client.model;

import com.sydeto.persistence.shared.entity.UIBaseEntity;

import de.novanic.eventservice.client.event.Event;

import java.util.Date;

/**
 * One log line of a tool execution: a grid row of the "tool-log" store and an event pushed while
 * the tool runs. index is the line's position in the execution's log.
 */
public class UIToolLogRecord extends UIBaseEntity implements Event {
    /**
     * These are the property keys that get() recognises itself.
     */
    public static final String DATE     = "date";
    public static final String SEVERITY = "severity";
    public static final String MESSAGE  = "message";

    /**
     * Same constants in the same order as the server's ToolLogEntry.Severity.
     */
    public enum Severity { TRACE, DEBUG, INFO, WARN, ERROR }

    private Date date;
    private Severity severity;
    private String message;
    private long executionId;
    private int index;

    /**
     * Leaves date, severity and message null, and executionId and index zero, until the setters
     * fill them.
     */
    UIToolLogRecord() {
    }

    public UIToolLogRecord(Date date, Severity severity, String message, long executionId, int index) {
        this.date = date;
        this.severity = severity;
        this.message = message;
        this.executionId = executionId;
        this.index = index;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <X> X get(String property) {
        if (DATE.equals(property)) {
            return (X) date;
        }
        if (SEVERITY.equals(property)) {
            return (X) severity;
        }
        if (MESSAGE.equals(property)) {
            return (X) message;
        }
        // Any other key goes to UIBaseEntity.get, including a name such as "index" or
        // "executionId", since the fields are not consulted here.
        return super.get(property);
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Severity getSeverity() {
        return severity;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getExecutionId() {
        return executionId;
    }

    public void setExecutionId(long executionId) {
        this.executionId = executionId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
