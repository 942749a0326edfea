/*
 * Reports, as a single boolean flag, whether an execution's output is being streamed.
 */
package com.sydeto.tools.impl.event;

public class StreamingStatusEvent extends BaseToolEvent {

    private final boolean streaming;

    public StreamingStatusEvent(long executionId, boolean streaming) {
        super(executionId);
        this.streaming = streaming;
    }

    public boolean isStreaming() {
        return streaming;
    }

}
