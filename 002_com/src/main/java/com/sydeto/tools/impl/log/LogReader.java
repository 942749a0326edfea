/*
 * Enumerates log entries one at a time; close releases the execution's log file.
 */
package com.sydeto.tools.impl.log;

import com.sydeto.tools.api.ToolLogEntry;
import com.sydeto.tools.api.ToolLogReader;

public interface LogReader extends ToolLogReader {

    boolean hasMoreElements();

    ToolLogEntry nextElement();

    void close();
}
