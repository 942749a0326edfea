/*
 * Holds the GWT predefined short date, time and date-time formats as constants. Each is built once
 * when the class loads, and a private constructor keeps the class from being created.
 */
package com.sydeto.dbmaster.gwt.activity4gwt.util;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.DateTimeFormat.PredefinedFormat;

/**
 * Short date and time formats of the client locale.
 */
public final class DateTimeUtil {
    public static final DateTimeFormat DATE_FORMAT_SHORT = DateTimeFormat.getFormat(PredefinedFormat.DATE_SHORT);
    public static final DateTimeFormat TIME_FORMAT_SHORT = DateTimeFormat.getFormat(PredefinedFormat.TIME_SHORT);
    public static final DateTimeFormat DATE_TIME_FORMAT_SHORT = DateTimeFormat.getFormat(PredefinedFormat.DATE_TIME_SHORT);

    /**
     * The class only holds constants and has no instances.
     */
    private DateTimeUtil() {
    }
}
