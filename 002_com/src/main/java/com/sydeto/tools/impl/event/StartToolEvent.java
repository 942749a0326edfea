/*
 * Signals that the execution with the given id has started.
 */
package com.sydeto.tools.impl.event;

public class StartToolEvent extends BaseToolEvent {

    public StartToolEvent(long executionId) {
        super(executionId);
    }

}
