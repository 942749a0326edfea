package com.sydeto.gwt.dispatch.shared;

/**
 * An action handler's own failure, reported to the client with its message.
 */
public class ActionException extends DispatchException {

    protected ActionException() {
    }

    public ActionException(String message) {
        super(message);
    }

    public ActionException(Throwable cause) {
        super(cause);
    }
}
