package com.sydeto.tools.impl.provider;

import java.io.Writer;

import org.slf4j.Logger;

/**
 * A writer that sends what a script prints to a logger, one message per line. A partial last
 * line is sent on flush or close.
 */
public class Writer2InfoLog extends Writer {
    protected final Logger logger;
    private final StringBuilder line = new StringBuilder();

    public Writer2InfoLog(Logger logger) {
        this.logger = logger;
    }

    protected void log(String message) {
        logger.info(message);
    }

    @Override
    public synchronized void write(char[] cbuf, int off, int len) {
        for (int i = off; i < off + len; i++) {
            char c = cbuf[i];
            if (c == '\n') {
                sendLine();
            } else if (c != '\r') {
                line.append(c);
            }
        }
    }

    private void sendLine() {
        log(line.toString());
        line.setLength(0);
    }

    @Override
    public synchronized void flush() {
        if (line.length() > 0) {
            sendLine();
        }
    }

    @Override
    public void close() {
        flush();
    }
}
