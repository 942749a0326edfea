package com.sydeto.files.impl;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.output.ClosedOutputStream;
import org.apache.commons.io.output.ProxyOutputStream;

/**
 * Closing closes the wrapped stream and swaps it for a closed one, so a later write fails and a
 * later close does nothing.
 */
public class AutoCloseOutputStream extends ProxyOutputStream {

    public AutoCloseOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void close() throws IOException {
        out.close();
        out = ClosedOutputStream.CLOSED_OUTPUT_STREAM;
    }
}
