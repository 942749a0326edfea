package com.sydeto.gwt.dispatch.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Base of every exception that the dispatch sends back to the client.
 */
public class DispatchException extends Exception implements IsSerializable {

    protected DispatchException() {
    }

    public DispatchException(String message) {
        super(message);
    }

    public DispatchException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public DispatchException(String message, Throwable cause) {
        super(message, cause);
    }
}
