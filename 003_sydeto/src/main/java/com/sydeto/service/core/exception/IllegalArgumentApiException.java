package com.sydeto.service.core.exception;

public class IllegalArgumentApiException extends ApiException {

    private static final long serialVersionUID = -2381652335476128034L;

    public IllegalArgumentApiException() {
    }

    public IllegalArgumentApiException(String message) {
        super(message);
    }

    public IllegalArgumentApiException(Throwable cause) {
        super(cause);
    }

    public IllegalArgumentApiException(Throwable cause, String message) {
        super(message, cause);
    }
}
