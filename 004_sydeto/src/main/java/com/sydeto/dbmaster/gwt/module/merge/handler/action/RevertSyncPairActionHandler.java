/*
 * Registers a handler for RevertSyncPairAction whose execute reads neither the action nor the
 * session and returns null as the UISyncPair result.
 */
package com.sydeto.dbmaster.gwt.module.merge.handler.action;

import com.sydeto.dbmaster.gwt.module.merge.client.action.RevertSyncPairAction;
import com.sydeto.dbmaster.gwt.module.merge.client.model.UISyncPair;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.gwt.dispatch.server.ExecutionContext;

public class RevertSyncPairActionHandler extends DbMasterActionHandler<RevertSyncPairAction,UISyncPair> {

    public RevertSyncPairActionHandler() {
        super(RevertSyncPairAction.class);
    }

    @Override
    public UISyncPair execute(ExecutionContext context,RevertSyncPairAction action) throws Exception {
        return null;
    }
}
