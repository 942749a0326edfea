package com.sydeto.tools.api;

import com.sydeto.service.core.exception.IllegalArgumentApiException;

/**
 * The tool has no output engine for the requested export type.
 */
public class ToolIllegalOutputFormatException extends IllegalArgumentApiException {

    private static final long serialVersionUID = 1L;

    public ToolIllegalOutputFormatException(String message) {
        super(message);
    }
}
