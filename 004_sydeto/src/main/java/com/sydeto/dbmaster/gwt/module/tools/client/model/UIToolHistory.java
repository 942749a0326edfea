/*
 * Extends the tool configuration with the state of one run: status, start and stop times, who
 * started it, a streaming flag, context parameters, a target export type and an execute permission
 * flag. The run's execution id is the entity id inherited from UIBaseEntity. refreshTo and
 * cloneConfig extend the parent's copy chain, and get answers the status, start, end and
 * started-by keys.
 */
package com.sydeto.dbmaster.gwt.module.tools.client.model;

import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.sydeto.persistence.shared.entity.util.PrimitiveMap;

import java.util.Date;

public class UIToolHistory extends UIToolConfig {
    public enum ToolStatus {
        PREPARED, OK, FAILED, RUNNING, CANCELLED
    };

    public static final String STARTED_BY = "started";
    public static final String START = "start";
    public static final String STOP = "end";
    public static final String STATUS = "status";
    public static final String DURATION = "duration";

    ToolStatus status;
    Date start;
    /**
     * get returns this under the STOP key only when status is not RUNNING; for a running run it
     * gives null.
     */
    Date stopOrCurrentRunning;
    String startedBy;
    boolean streaming;
    PrimitiveMap contextParameters;
    int targetExportType;
    boolean executePermission;

    @Override
    public void refreshTo(UIBaseEntity model) {
        super.refreshTo(model);
        // Throws ClassCastException unless model is a UIToolHistory. The parent fields are copied
        // before this cast.
        UIToolHistory tool = (UIToolHistory) model;
        status= tool.status;
        start= tool.start;
        stopOrCurrentRunning= tool.stopOrCurrentRunning;
        startedBy= tool.startedBy;
        streaming= tool.streaming;
        contextParameters = tool.contextParameters;
        targetExportType = tool.targetExportType;
        executePermission = tool.executePermission;
    }
    
    @Override
    public <X> X get(String property) {
        // These keys are checked before the parent's, so "status", "start", "end" and "started"
        // never reach UIToolConfig.get.
        if (STATUS.equals(property)) return (X)status;
        if (START.equals(property)) return (X)start;
        // For example, a RUNNING run yields null for "end" even when the field is set. Any other
        // status, or a null status, returns the stored date.
        if (STOP.equals(property))
            return status==ToolStatus.RUNNING?null:(X)stopOrCurrentRunning;
        if (STARTED_BY.equals(property)) return (X)startedBy;
        return super.get(property);
    }

    @Override
    public UIToolHistory cloneConfig() {
        UIToolHistory clone = new UIToolHistory();
        clone.refreshTo(this);
        return clone;
    }
    
    /**
     * The execution id is stored as the entity id, so setId and setToolExecutionId write the same
     * value.
     */
    public void setToolExecutionId(long executionId) {
        setId(executionId);
    }

    public long getToolExecutionId() {
        return getId();
    }
    

    public ToolStatus getStatus() {
        return status;
    }

    public void setStatus(ToolStatus status) {
        this.status = status;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getStopOrCurrentRunning() {
        return stopOrCurrentRunning;
    }

    public void setStopOrCurrentRunning(Date stop) {
        this.stopOrCurrentRunning = stop;
    }

    public String getStartedBy() {
        return startedBy;
    }

    public void setStartedBy(String startedBy) {
        this.startedBy = startedBy;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public PrimitiveMap getContextParameters() {
        return contextParameters;
    }

    public void setContextParameters(PrimitiveMap contextParameters) {
        this.contextParameters = contextParameters;
    }


    public int getTargetExportType()
    {
        return targetExportType;
    }


    public void setTargetExportType(int targetExportType)
    {
        this.targetExportType = targetExportType;
    }

    public boolean isExecutePermission()
    {
        return executePermission;
    }

    public void setExecutePermission(boolean executePermission)
    {
        this.executePermission = executePermission;
    }
}
