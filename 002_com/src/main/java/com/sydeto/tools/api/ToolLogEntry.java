package com.sydeto.tools.api;

import java.util.Date;

/**
 * One message of a tool's execution log.
 */
public interface ToolLogEntry {

    /**
     * Stored by ordinal in log files and mapped by ordinal to the client's severities.
     */
    enum Severity {
        TRACE, DEBUG, INFO, WARN, ERROR;

        /**
         * True when the bit of this severity (1 shifted by its ordinal) is set in bits.
         */
        public static boolean checkBit(Severity severity, int bits) {
            return (bits & (1 << severity.ordinal())) != 0;
        }
    }

    Severity getSeverity();

    Date getDate();

    String getMessage();

    int getIndex();
}
