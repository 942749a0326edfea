/*
 * Announces that a page of streamed output is ready for an execution, giving the page number
 * together with an offset and a length held as longs.
 */
package com.sydeto.tools.impl.event;

public class StreamingPageReadyEvent extends BaseToolEvent {
    private final int page;
    private final long offset;
    private final long length;

    public StreamingPageReadyEvent(long executionId, int page, long offset, long length) {
        super(executionId);
        this.page = page;
        this.offset = offset;
        this.length = length;
    }

    public int getPage() {
        return page;
    }

    public long getOffset() {
        return offset;
    }

    public long getLength() {
        return length;
    }
}
