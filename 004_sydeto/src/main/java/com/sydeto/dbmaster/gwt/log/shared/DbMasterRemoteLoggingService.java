package com.sydeto.dbmaster.gwt.log.shared;

import com.google.gwt.user.client.rpc.RemoteService;

import java.util.ArrayList;
import java.util.logging.LogRecord;

/**
 * The three lists are parallel by index: page URL, session id and record.
 */
public interface DbMasterRemoteLoggingService extends RemoteService {
    /**
     * Log all messages on server, returns null on success
     */
    String logOnServer(ArrayList<String> url, ArrayList<String> sid, ArrayList<LogRecord> record);
}
