package com.sydeto.service.core.exception;

/**
 * The user with the given id exists but is disabled.
 */
public class DisabledUserApiException extends ApiException {

    private static final long serialVersionUID = 5526387195860351043L;

    public DisabledUserApiException(Object userId) {
        super("User " + userId + " is disabled");
    }
}
