package com.sydeto.tools.api;

import com.sydeto.service.core.exception.IllegalStateApiException;

/**
 * The execution is not in a status that allows the operation, e.g. export of a failed run.
 */
public class ToolExecutionStatusException extends IllegalStateApiException {

    private static final long serialVersionUID = 1L;

    private final Object status;

    public ToolExecutionStatusException(String message, Object status) {
        super(message + " (status " + status + ")");
        this.status = status;
    }

    public Object getStatus() {
        return status;
    }
}
