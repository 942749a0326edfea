/*
 * Event that pairs a uid string with an execution id, so a receiver that holds the uid can link it
 * to that execution id.
 */
package com.sydeto.dbmaster.gwt.module.tools.client.model;

import de.novanic.eventservice.client.event.GuaranteedEvent;

public class ToolSetExecutionIdEvent implements GuaranteedEvent {
    private String uid;
    private long executionId;
    
    /**
     * Leaves uid null and executionId 0.
     */
    ToolSetExecutionIdEvent(){}
    
    public ToolSetExecutionIdEvent(String uid,long executionId) {
        this.uid=uid;
        this.executionId=executionId;
    }

    public String getUid() {
        return uid;
    }

    public long getExecutionId() {
        return executionId;
    }
}
