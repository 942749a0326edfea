/*
 * Asynchronous client view of the remote logging service; the callback receives null on success or
 * an error message.
 */
package com.sydeto.dbmaster.gwt.log.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.logging.LogRecord;

public interface DbMasterRemoteLoggingServiceAsync {
    void logOnServer(ArrayList<String> url, ArrayList<String> sid, ArrayList<LogRecord> record, AsyncCallback<String> success);
}
