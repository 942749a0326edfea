/*
 * Signals the end of an execution, with an optional throwable that the one-argument constructor
 * sets to null.
 */
package com.sydeto.tools.impl.event;

public class StopToolEvent extends BaseToolEvent {

    private final Throwable throwable;

    public StopToolEvent(long executionId, Throwable throwable) {
        super(executionId);
        this.throwable = throwable;
    }

    public StopToolEvent(long executionId) {
        this(executionId, null);
    }

    public Throwable getThrowable() {
        return throwable;
    }

}
