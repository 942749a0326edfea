/*
 * Turns a tool run's callbacks into push events for one user session through the novanic event
 * service, tagging each with the execution id given once by setExecutionId. Log entries become
 * UIToolLogRecord events, while completion, failure and cancellation each become a ToolResultEvent
 * built with different arguments. Only onComplete marks the logger completed, after which any
 * further onComplete, onFailure or onCancel throws IllegalArgumentException.
 */
package com.sydeto.dbmaster.gwt.module.tools.logger;

import com.sydeto.dbmaster.gwt.module.tools.client.model.ToolResultEvent;
import com.sydeto.dbmaster.gwt.module.tools.client.model.ToolSetExecutionIdEvent;
import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolLogRecord;
import com.sydeto.tools.api.ToolLogEntry;

import de.novanic.eventservice.client.event.Event;
import de.novanic.eventservice.service.EventExecutorService;
import de.novanic.eventservice.service.EventExecutorServiceFactory;

public class ToolLogEventImpl implements ToolEventLogger {
    private final EventExecutorService service;
    private long executionId;
    private boolean completed=false;
    
    public ToolLogEventImpl(String sessionId) {
        service = EventExecutorServiceFactory.getInstance().getEventExecutorService(sessionId);
    }

    @Override
    public void setExecutionId(long executionId, String token) {
        // Only checked when assertions are enabled; a second call otherwise just replaces the id.
        assert this.executionId == 0;
        this.executionId = executionId;
        addLog(new ToolSetExecutionIdEvent(token, executionId));
    }
    
    protected void addLog(Event log) {
        service.addEventUserSpecific(log);
    }
    
    @Override
    public synchronized void onComplete(int index, int count, String result) {
        checkCompleted();
        // Failure and cancellation do not set this flag, so they can still be reported repeatedly
        // before a completion.
        completed = true;
        addLog(new ToolResultEvent(executionId,result,count,index));
    }

    private void checkCompleted() {
        if (completed) {
            throw new IllegalArgumentException("Already completed");
        }
    }
    
    @Override
    public void onFailure(String result) {
        checkCompleted();
        addLog(new ToolResultEvent(executionId,result));
    }

    @Override
    public void onCancel() {
        checkCompleted();
        addLog(new ToolResultEvent(executionId));
    }

    @Override
    public void onLog(ToolLogEntry log) {
        // Severity is mapped by ordinal, so both Severity enums must declare their constants in
        // the same order, or the mapping shifts or runs past the array.
        addLog(new UIToolLogRecord(log.getDate(), 
                UIToolLogRecord.Severity.values()[log.getSeverity().ordinal()], log.getMessage(),executionId,log.getIndex()));
    }
}
