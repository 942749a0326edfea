/*
 * Dispatch exception that carries a message, which getInfo returns, and a create flag, which
 * isCreate reads.
 */
package com.sydeto.dbmaster.wire.client.dispatch.exception;

import com.sydeto.gwt.dispatch.shared.BatchAction;
import com.sydeto.gwt.dispatch.shared.DispatchException;

@BatchAction.RollbackBatchMarker
public class DbMasterAuthenticationException extends DispatchException {
    private boolean create;
    
    /**
     * Package-private constructor with no arguments; create stays false.
     */
    DbMasterAuthenticationException() {
    }

    public DbMasterAuthenticationException(String message, boolean create) {
        super(message);
        this.create = create;
    }
    
    public String getInfo() {
        return getMessage();
    }

    public boolean isCreate() {
        return create;
    }
}
