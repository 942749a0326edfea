/*
 * Updates the selection in the session snapshot of the adapter registered under the action's id
 * and returns the new number of selected rows.
 */
package com.sydeto.dbmaster.gwt.module.bulk.handler;

import com.sydeto.dbmaster.gwt.module.bulk.client.action.BulkSelectAction;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.gwt.dispatch.shared.IntegerResult;
import com.sydeto.persistence.server.AbstractPersistenceActionHandler;

public class BulkSelectActionHandler extends AbstractPersistenceActionHandler<BulkSelectAction, IntegerResult> {

    public BulkSelectActionHandler() {
        super(BulkSelectAction.class);
    }

    @Override
    public IntegerResult execute(BulkSelectAction action, ExecutionContext context) throws DispatchException {
        BulkBackendHandlerServiceAdapter<?, ?, ?> callback = (BulkBackendHandlerServiceAdapter<?, ?, ?>)getCallback(action.getId());
        long[] entityId = action.getEntityId();
        int selected;
        // A null id array selects or clears everything; an empty array changes nothing and just
        // reports the current count.
        if (entityId==null) {
            selected = callback.selectAll(action.isSelected());
        } else {
            selected = callback.select(entityId,action.isSelected());
        }
        // An IllegalArgumentException from a missing snapshot passes out of execute unwrapped,
        // unlike in the operation handler.
        return new IntegerResult(selected);
    }

}
