/*
 * Handles a cleanup request by finding the adapter registered under the action's id and dropping
 * the session snapshot if it belongs to that adapter's entity class.
 */
package com.sydeto.dbmaster.gwt.module.bulk.handler;

import com.sydeto.dbmaster.gwt.module.bulk.client.action.BulkCleanupAction;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.gwt.dispatch.shared.VoidResult;
import com.sydeto.persistence.server.AbstractPersistenceActionHandler;

public class BulkCleanupActionHandler extends AbstractPersistenceActionHandler<BulkCleanupAction, VoidResult> {

    public BulkCleanupActionHandler() {
        super(BulkCleanupAction.class);
    }

    @Override
    public VoidResult execute(BulkCleanupAction action, ExecutionContext context)
            throws DispatchException {
        // Throws ClassCastException if the id names a callback that is not a bulk adapter.
        BulkBackendHandlerServiceAdapter<?, ?, ?> callback = (BulkBackendHandlerServiceAdapter<?, ?, ?>)getCallback(action.getId());
        callback.cleanupSnaphot();
        // The boolean from cleanupSnaphot is ignored; the client receives null either way.
        return null;
    }

}
