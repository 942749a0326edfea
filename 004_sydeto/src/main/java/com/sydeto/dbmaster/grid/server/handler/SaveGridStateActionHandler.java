/*
 * Handles a save request by passing the grid id, the client's column list and the template flag to
 * the column-state service, then returns the shared success result. Any exception from the service
 * propagates out of execute.
 */
package com.sydeto.dbmaster.grid.server.handler;

import com.sydeto.dbmaster.grid.client.command.SaveGridStateAction;
import com.sydeto.dbmaster.grid.server.service.GridColumnStateService;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.VoidResult;

public class SaveGridStateActionHandler
        extends DbMasterActionHandler<SaveGridStateAction, VoidResult> {

    public SaveGridStateActionHandler() {
        super(SaveGridStateAction.class);
    }

    @Override
    public VoidResult execute(ExecutionContext context, SaveGridStateAction action) throws Exception {
        GridColumnStateService service = getInstance(GridColumnStateService.class);
        service.saveGridColumnList(action.getGridId(),action.getConfig(),action.isTemplate());
        return VoidResult.SUCCESS;
    }
}
