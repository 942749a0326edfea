package com.sydeto.dbmaster.connection;

import com.sydeto.service.core.exception.ApiException;

/**
 * A JDBC connection was asked of a connector that does not speak JDBC.
 */
public class NonJdbcConnectionApiException extends ApiException {

    private static final long serialVersionUID = 3390217504118046373L;

    public NonJdbcConnectionApiException(String message) {
        super(message);
    }
}
