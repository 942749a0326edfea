/*
 * Dispatch exception that wraps a cause; its package-private constructor with no arguments sets no
 * cause.
 */
package com.sydeto.dbmaster.wire.client.dispatch.exception;

import com.sydeto.gwt.dispatch.shared.DispatchException;

public class DbMasterAuthorizationException extends DispatchException {

    DbMasterAuthorizationException() {
    }

    public DbMasterAuthorizationException(Throwable cause) {
        super(cause);
    }
}
