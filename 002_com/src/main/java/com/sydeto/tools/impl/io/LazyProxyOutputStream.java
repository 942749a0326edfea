package com.sydeto.tools.impl.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Forwards to a target stream that is set after the proxy was handed out, e.g. once it is known
 * whether the output is streamed.
 */
public final class LazyProxyOutputStream extends OutputStream {

    private volatile OutputStream target;

    public void setOutputStream(OutputStream target) {
        this.target = target;
    }

    private OutputStream target() throws IOException {
        OutputStream out = target;
        if (out == null) {
            throw new IOException("Output stream is not set yet");
        }
        return out;
    }

    @Override
    public void write(int b) throws IOException {
        target().write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        target().write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        if (target != null) {
            target.flush();
        }
    }

    @Override
    public void close() throws IOException {
        if (target != null) {
            target.close();
        }
    }
}
