/*
 * Dispatch error raised by the operation handler, holding only the message of the exception the
 * operation threw.
 */
package com.sydeto.dbmaster.gwt.module.bulk.client.model;

import com.sydeto.gwt.dispatch.shared.DispatchException;

public class BulkOperationException extends DispatchException {

    public BulkOperationException() {
        // rpc ctor
    }

    public BulkOperationException(String message) {
        super(message);
    }

}
