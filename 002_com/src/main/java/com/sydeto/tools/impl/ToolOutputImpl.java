/*
 * Counts every byte written to the presentation's stream, whether written raw through
 * getOutputStream or as text through the HTML printers. All printers share one lazily made UTF-8
 * writer over that same counting stream. flush pushes the text buffer, then the stream, and then
 * posts the running total, but only when streaming.
 */
package com.sydeto.tools.impl;

import com.sydeto.service.core.exception.IllegalStateApiException;
import com.sydeto.tools.api.HtmlPrinter;
import com.sydeto.tools.api.ToolOutput;
import com.sydeto.tools.impl.event.StreamingPageReadyEvent;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.output.CountingOutputStream;

/**
 * The output of one presentation. HTML text is written as UTF-8. When a bus is given (streaming),
 * flush announces the bytes written so far as a ready page.
 */
class ToolOutputImpl implements ToolOutput {
    private final CountingOutputStream out;
    private final EventBus bus;
    private final long executionId;
    /**
     * Shared by every printer returned, so their text is buffered in one place and in call order.
     */
    private Writer writer;

    ToolOutputImpl(OutputStream out, EventBus bus, long executionId) {
        this.out = new CountingOutputStream(out);
        this.bus = bus;
        this.executionId = executionId;
    }

    @Override
    public OutputStream getOutputStream() {
        return out;
    }

    @Override
    public HtmlPrinter getHtmlPrinter() {
        if (writer == null) {
            writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        }
        return new HtmlPrinter() {
            @Override
            public void print(String text) {
                try {
                    // A null text is written as "null".
                    writer.write(String.valueOf(text));
                } catch (IOException e) {
                    throw new IllegalStateApiException(e);
                }
            }

            @Override
            public void print(Object value) {
                print(String.valueOf(value));
            }
        };
    }

    void flush() throws IOException {
        if (writer != null) {
            // The writer buffers its text, so it is flushed first; otherwise the byte count below
            // would miss pending text.
            writer.flush();
        }
        out.flush();
        if (bus != null) {
            bus.post(new StreamingPageReadyEvent(executionId, 0, 0, out.getByteCount()));
        }
    }
}
