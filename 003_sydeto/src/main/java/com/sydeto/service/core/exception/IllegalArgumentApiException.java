/*
 * Reports a bad argument with error code 400; ScriptFactoryManager and BaseServiceImpl throw it
 * for input they cannot use.
 */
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

    /**
     * Unlike the ApiException constructor, this one takes the cause before the message.
     */
    public IllegalArgumentApiException(Throwable cause, String message) {
        super(message, cause);
    }

    /**
     * A bad request (REST answers 400), e.g. a body without UpdatedAt.
     */
    @Override
    public int getErrorCode() {
        return 400;
    }
}
