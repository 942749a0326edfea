/*
 * Handles RefreshNowDatabaseAction by returning a fixed message in a StringResult, without calling
 * any service or reading any field of the action.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.StringResult;
import com.sydeto.itinventory.client.command.RefreshNowDatabaseAction;

public class RefreshNowDatabaseActionHandler extends DbMasterActionHandler<RefreshNowDatabaseAction,StringResult>{

    public RefreshNowDatabaseActionHandler() {
        // Registers the action class this handler answers.
        super(RefreshNowDatabaseAction.class);
    }

    @Override
    public StringResult execute(ExecutionContext context, RefreshNowDatabaseAction action) throws Exception {
        return new StringResult("Database refresh is coming soon");
    }
}
