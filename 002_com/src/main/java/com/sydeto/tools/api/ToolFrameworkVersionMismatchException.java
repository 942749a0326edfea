package com.sydeto.tools.api;

import com.sydeto.service.core.exception.IllegalStateApiException;

/**
 * History data was recorded under another tool framework version than the one required.
 */
public class ToolFrameworkVersionMismatchException extends IllegalStateApiException {

    private static final long serialVersionUID = 1L;

    public ToolFrameworkVersionMismatchException(Object version, String requiredVersion) {
        super("Tool framework version " + version + " is not supported, required " + requiredVersion);
    }
}
