package com.sydeto.service.core.exception;

/**
 * The signed-in user is not allowed to do what was asked.
 */
public class AuthorizationApiException extends ApiException {

    private static final long serialVersionUID = 8170496437723516231L;

    public AuthorizationApiException() {
        super("Access denied");
    }

    public AuthorizationApiException(String message) {
        super(message);
    }

    public AuthorizationApiException(ApiException cause) {
        super(cause.getMessage(), cause);
    }
}
