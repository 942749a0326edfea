package com.sydeto.dbmaster.connection;

import com.sydeto.service.core.exception.ApiException;

/**
 * A connector could not be built or could not connect.
 */
public class ConnectionApiException extends ApiException {

    private static final long serialVersionUID = -4719383460282431950L;

    public ConnectionApiException(String message, Exception cause) {
        super(message, cause);
    }
}
