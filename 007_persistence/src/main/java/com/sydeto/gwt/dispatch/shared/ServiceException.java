package com.sydeto.gwt.dispatch.shared;

/**
 * An unexpected failure while an action ran.
 */
public class ServiceException extends DispatchException {

    protected ServiceException() {
    }

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Exception cause) {
        super(cause);
    }
}
