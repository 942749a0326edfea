/*
 * Log message from a tool execution that also serves as a ToolLogEntry, holding severity,
 * timestamp, text and a position index.
 */
package com.sydeto.tools.impl.event;

import com.sydeto.tools.api.ToolLogEntry;

import java.util.Date;

/**
 * Used also as a log entry
 */
public class LogToolEvent extends BaseToolEvent implements ToolLogEntry {

    /**
     * Not part of the binary record; the IOLogBuilder readers assign it from a per-reader counter,
     * so the first entry read gets 1 and the next gets 2.
     */
    private final transient int index;
    private final Severity severity;
    private final Date date;
    private final String message;

    public LogToolEvent(long executionId, Severity severity, Date date, String message, int index) {
        super(executionId);
        this.severity = severity;
        this.date = date;
        this.message = message;
        this.index = index;

    }

    @Override
    public Severity getSeverity() {
        return severity;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public int getIndex() {
        return index;
    }

}
