/*
 * Appends log entries for one execution; close releases its log file.
 */
package com.sydeto.tools.impl.log;

import com.sydeto.tools.api.ToolLogEntry;

import java.io.Closeable;

public interface LogWriter extends Closeable {
    void write(ToolLogEntry log);

    void close();
}
