/*
 * Pairs a piped output stream with a piped input stream, so bytes written to one are read from the
 * other through a 10240-byte buffer.
 */
package com.sydeto.tools.impl.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public final class OutputInputStream {

    private final PipedOutputStream ouptutStream = new PipedOutputStream();
    /**
     * Java piped streams expect the writer and the reader on different threads; one thread that
     * fills the buffer blocks on write.
     */
    private final InputStream inputStream = new PipedInputStream(ouptutStream, 10240);

    /**
     * Declared to throw IOException because the field initializer that connects the pipe can throw
     * it.
     */
    public OutputInputStream() throws IOException {
    }

    /**
     * @category getter
     */
    public OutputStream getOuptutStream() {
        return ouptutStream;
    }

    /**
     * @category getter
     */
    public InputStream getInputStream() {
        return inputStream;
    }

}
