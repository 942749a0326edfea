package com.sydeto.service.core.exception;

/**
 * Base of the service layer exceptions. Unchecked, so services need not declare them.
 */
public class ApiException extends RuntimeException {

    private static final long serialVersionUID = 2286460826946349871L;

    public ApiException() {
    }

    public ApiException(String message) {
        super(message);
    }

    public ApiException(Throwable cause) {
        super(cause);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The error code reported to clients; subclasses for special conditions override it.
     */
    public int getErrorCode() {
        return 500;
    }
}
