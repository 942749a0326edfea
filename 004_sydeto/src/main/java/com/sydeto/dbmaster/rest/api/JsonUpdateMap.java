/*
 * Wraps a JSON object for update requests. It removes Id and UpdatedAt from the given map and
 * turns them into typed fields, so getParams and forEarch see only the remaining properties.
 * UpdatedAt is mandatory and must be a Long of epoch milliseconds, or text that one of three ISO
 * 8601 style formatters accepts.
 */
package com.sydeto.dbmaster.rest.api;

import com.sydeto.service.core.exception.IllegalArgumentApiException;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * For PUT methods Id and UpdatedAt are required
 * (UpdatedAt must be epoch milliseconds or an ISO 8601 date).
 *  
 *
 */
public class JsonUpdateMap{
    /**
     * Tried in array order: date-time with offset, time with offset, then date alone; each pattern
     * that has a time takes a 3 to 9 digit fraction of seconds.
     */
    private static final DateTimeFormatter FORMATS[];
    static {
        DateTimeFormatter STD_DATE_TIME = new DateTimeFormatterBuilder()
                .appendPattern("yyyy-MM-dd'T'HH:mm:ss")
                .appendFraction(ChronoField.NANO_OF_SECOND, 3, 9, true)
                .appendOffsetId()
                .toFormatter();
        DateTimeFormatter STD_TIME = new DateTimeFormatterBuilder()
                .appendPattern("HH:mm:ss")
                .appendFraction(ChronoField.NANO_OF_SECOND, 3, 9, true)
                .appendOffsetId()
                .toFormatter();
        DateTimeFormatter STD_DATE = new DateTimeFormatterBuilder()
                .appendPattern("yyyy-MM-dd")
                .toFormatter();
        FORMATS = new DateTimeFormatter[]{STD_DATE_TIME, STD_TIME, STD_DATE};
    }
    private final Long id;
    private final Date updatedAt;
    private final Map<String,Object> params;

    public JsonUpdateMap(Map<String,Object> params) {
        Object obj;
        // remove reads the key and strips it. A missing or null Id leaves id null, a Number is cut
        // down with longValue, and text such as "42" goes through Long.valueOf, which throws
        // NumberFormatException when it is not numeric.
        if ((obj = params.remove("Id"))==null){
            id = null;
        } else {
            id = obj instanceof Number ? ((Number)obj).longValue() : Long.valueOf(obj.toString());    
        }
        
        if ((obj = params.remove("UpdatedAt"))==null){
            throw new IllegalArgumentApiException();    
        } else if (obj instanceof Long) {
            updatedAt = new Date((Long)obj);    
        } else {
            Date result = null;
            // The first formatter whose parse also converts to an Instant wins; a
            // DateTimeException, parse failures included, is printed and the next formatter is
            // tried.
            for (DateTimeFormatter dtf: FORMATS){
                try {
                    result = Date.from(Instant.from(dtf.parse(obj.toString())));
                    break;
                } catch (DateTimeException e) {
                    e.printStackTrace();
                }
            }
            if (result == null) {
                throw new IllegalArgumentApiException();
            } else {
                updatedAt = result;    
            }
         
        }
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Long getId() {
        return id;
    }
    
    public void forEarch(BiConsumer<? super String, Object> action) {
        params.forEach(action);
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }
}
