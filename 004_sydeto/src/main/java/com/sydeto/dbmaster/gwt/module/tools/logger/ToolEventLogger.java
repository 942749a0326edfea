/*
 * Callback interface through which a running tool reports its execution id, its log entries and a
 * final completion, failure or cancellation.
 */
package com.sydeto.dbmaster.gwt.module.tools.logger;

import com.sydeto.tools.api.ToolLogEntry;

public interface ToolEventLogger {
    public void setExecutionId(long executionId, String token);
    public void onLog(ToolLogEntry entry);
    public void onComplete(int index, int count, String value);
    public void onFailure(String message);
    public void onCancel();
}
