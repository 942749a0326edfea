/*
 * Collects a tool run's messages through the SLF4J logger API and turns each one into a numbered
 * LogToolEvent. Every message overload ends in one synchronized log method. That method formats
 * the text and opens the execution's log writer on the first message. It registers the logger on
 * the bus only once that writer exists. The bus then delivers StopToolEvents to onStop, which
 * closes the writer. After a stop or a failed open, messages still reach the bus but are no longer
 * written to a file.
 */
package com.sydeto.tools.impl;

import com.sydeto.tools.api.ToolLogEntry.Severity;
import com.sydeto.tools.impl.event.LogToolEvent;
import com.sydeto.tools.impl.event.StopToolEvent;
import com.sydeto.tools.impl.log.LogBuilder;
import com.sydeto.tools.impl.log.LogWriter;
import com.sydeto.util.InjectorUtil;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Date;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * The logger a tool run writes to. Every message is posted on the bus as a LogToolEvent and
 * appended to the execution's log file, which is opened with the first message and closed by the
 * run's StopToolEvent.
 */
class ToolLoggerImpl extends MarkerIgnoringBase {

    private static final long serialVersionUID = 1L;

    /**
     * Records failures of this class itself, such as a log file that cannot be opened, outside the
     * tool's own log.
     */
    private static final Logger logger = LoggerFactory.getLogger(ToolLoggerImpl.class);

    private final transient EventBus bus;
    private final long executionId;
    /**
     * Sequence number of the entries. It is raised before use, so the first message gets 1, and it
     * only changes inside the synchronized log method.
     */
    private int index;
    private transient LogWriter writer;
    /**
     * Set once the writer was stopped or could not be opened, so no further open is tried and
     * later messages only go to the bus.
     */
    private boolean closed;

    ToolLoggerImpl(EventBus bus, long executionId) {
        this.bus = bus;
        this.executionId = executionId;
        // The name inherited from the SLF4J base, e.g. execution 42 gives "tool-42".
        this.name = "tool-" + executionId;
    }

    private synchronized void log(Severity severity, String format, Object... args) {
        // Placeholders are filled from args, and a Throwable left over as the last argument is
        // split off by the formatter. E.g. ("Read {} rows", 10, ex) gives the message "Read 10
        // rows" and the throwable ex.
        FormattingTuple tuple = MessageFormatter.arrayFormat(format, args);
        String message = tuple.getMessage();
        if (tuple.getThrowable() != null) {
            message = message + "\n" + ExceptionUtils.getFullStackTrace(tuple.getThrowable());
        }
        LogToolEvent entry = new LogToolEvent(executionId, severity, new Date(), message, ++index);
        if (writer == null && !closed) {
            closed = true; // stays closed if the file can't be opened
            try {
                writer = InjectorUtil.getInstance(LogBuilder.class).openWriter(executionId);
                closed = false;
                // Subscribes to the bus only after the writer opened, so onStop is only called
                // while there is a writer to close.
                bus.register(this);
            } catch (RuntimeException e) {
                logger.error("Can't open the log of execution {}", executionId, e);
            }
        }
        if (writer != null) {
            writer.write(entry);
        }
        // Posted whether or not the entry reached the file.
        bus.post(entry);
    }

    @Subscribe
    public synchronized void onStop(StopToolEvent event) {
        // Every StopToolEvent on the bus arrives here, so events of other executions are ignored.
        // Being synchronized with log, it cannot close the writer in the middle of a write.
        if (event.getExecutionId() == executionId && writer != null) {
            bus.unregister(this);
            writer.close();
            writer = null;
            // Marks the log closed so a message logged after the stop doesn't open the file again.
            closed = true;
        }
    }

    private void log(Severity severity, String msg, Throwable t) {
        // The message is passed as the argument of "{}", so braces inside it stay literal. t goes
        // in as the trailing argument, which the formatter takes as the throwable.
        log(severity, "{}", msg, t);
    }

    /**
     * Every level reports enabled, and each call is recorded whatever its severity.
     */
    public boolean isTraceEnabled() { return true; }
    public void trace(String msg) { log(Severity.TRACE, "{}", msg); }
    public void trace(String format, Object arg) { log(Severity.TRACE, format, arg); }
    public void trace(String format, Object arg1, Object arg2) { log(Severity.TRACE, format, arg1, arg2); }
    public void trace(String format, Object... arguments) { log(Severity.TRACE, format, arguments); }
    public void trace(String msg, Throwable t) { log(Severity.TRACE, msg, t); }

    public boolean isDebugEnabled() { return true; }
    public void debug(String msg) { log(Severity.DEBUG, "{}", msg); }
    public void debug(String format, Object arg) { log(Severity.DEBUG, format, arg); }
    public void debug(String format, Object arg1, Object arg2) { log(Severity.DEBUG, format, arg1, arg2); }
    public void debug(String format, Object... arguments) { log(Severity.DEBUG, format, arguments); }
    public void debug(String msg, Throwable t) { log(Severity.DEBUG, msg, t); }

    public boolean isInfoEnabled() { return true; }
    public void info(String msg) { log(Severity.INFO, "{}", msg); }
    public void info(String format, Object arg) { log(Severity.INFO, format, arg); }
    public void info(String format, Object arg1, Object arg2) { log(Severity.INFO, format, arg1, arg2); }
    public void info(String format, Object... arguments) { log(Severity.INFO, format, arguments); }
    public void info(String msg, Throwable t) { log(Severity.INFO, msg, t); }

    public boolean isWarnEnabled() { return true; }
    public void warn(String msg) { log(Severity.WARN, "{}", msg); }
    public void warn(String format, Object arg) { log(Severity.WARN, format, arg); }
    public void warn(String format, Object arg1, Object arg2) { log(Severity.WARN, format, arg1, arg2); }
    public void warn(String format, Object... arguments) { log(Severity.WARN, format, arguments); }
    public void warn(String msg, Throwable t) { log(Severity.WARN, msg, t); }

    public boolean isErrorEnabled() { return true; }
    public void error(String msg) { log(Severity.ERROR, "{}", msg); }
    public void error(String format, Object arg) { log(Severity.ERROR, format, arg); }
    public void error(String format, Object arg1, Object arg2) { log(Severity.ERROR, format, arg1, arg2); }
    public void error(String format, Object... arguments) { log(Severity.ERROR, format, arguments); }
    public void error(String msg, Throwable t) { log(Severity.ERROR, msg, t); }
}
