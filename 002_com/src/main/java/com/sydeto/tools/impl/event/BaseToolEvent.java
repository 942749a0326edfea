/*
 * Common base for tool events, each carrying the id of the execution it belongs to.
 */
package com.sydeto.tools.impl.event;

public abstract class BaseToolEvent {
    private final long executionId;

    protected BaseToolEvent(long executionId) {
        this.executionId = executionId;
    }

    public long getExecutionId() {
        return executionId;
    }
}
