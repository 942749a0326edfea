/*
 * Reports an unexpected state with the base error code 500. Its static helpers turn any exception
 * into an ApiException.
 */
package com.sydeto.service.core.exception;

public class IllegalStateApiException extends ApiException {

    private static final long serialVersionUID = 6302714459521347311L;

    public IllegalStateApiException() {
    }

    public IllegalStateApiException(String message) {
        super(message);
    }

    public IllegalStateApiException(Throwable cause) {
        super(cause);
    }

    public IllegalStateApiException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * An ApiException is returned as it is, so callers still see its own type; any other
     * exception is wrapped.
     */
    public static ApiException wrap(Exception e) {
        // E.g. an IllegalArgumentApiException comes back unchanged and keeps 400, while an
        // IOException is wrapped and reports 500.
        return e instanceof ApiException ? (ApiException) e : new IllegalStateApiException(e);
    }

    public static ApiException wrap(String message, Exception e) {
        // The message is used only when e gets wrapped.
        return e instanceof ApiException ? (ApiException) e : new IllegalStateApiException(message, e);
    }

    /**
     * Never returns normally.
     */
    public static void rethrow(String message, Exception e) {
        throw wrap(message, e);
    }
}
