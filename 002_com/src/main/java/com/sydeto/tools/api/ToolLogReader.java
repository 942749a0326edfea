package com.sydeto.tools.api;

import java.io.Closeable;

/**
 * Reads the log entries of one execution in order; close it when done.
 */
public interface ToolLogReader extends Closeable {
    boolean hasMoreElements();

    ToolLogEntry nextElement();

    void close();
}
