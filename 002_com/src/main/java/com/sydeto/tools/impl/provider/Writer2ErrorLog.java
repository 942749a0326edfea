package com.sydeto.tools.impl.provider;

import org.slf4j.Logger;

/**
 * Like Writer2InfoLog, but each line is logged as an error; used for a script's error output.
 */
public class Writer2ErrorLog extends Writer2InfoLog {

    public Writer2ErrorLog(Logger logger) {
        super(logger);
    }

    @Override
    protected void log(String message) {
        logger.error(message);
    }
}
