/*
 * Answers a load request by fetching stored column rows for the requested grid through the
 * column-state service, which picks the current user's rows or the shared template. Each row is
 * copied into a client ColumnConfigState, and the result keeps the service's order, ascending by
 * stored index.
 */
package com.sydeto.dbmaster.grid.server.handler;

import com.sydeto.dbmaster.grid.client.IColumnConfigState;
import com.sydeto.dbmaster.grid.client.command.LoadGridStateAction;
import com.sydeto.dbmaster.grid.client.command.LoadGridStateAction.LoadGridStateResult;
import com.sydeto.dbmaster.grid.client.model.ColumnConfigState;
import com.sydeto.dbmaster.grid.server.model.GridColumnConfig;
import com.sydeto.dbmaster.grid.server.service.GridColumnStateService;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.gwt.dispatch.server.ExecutionContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads grid column state for the current user
 */
public class LoadGridStateActionHandler
        extends DbMasterActionHandler<LoadGridStateAction, LoadGridStateAction.LoadGridStateResult> {

    public LoadGridStateActionHandler() {
        super(LoadGridStateAction.class);
    }

    @Override
    public LoadGridStateResult execute(ExecutionContext context, LoadGridStateAction action) {
        GridColumnStateService service = getInstance(GridColumnStateService.class);
        List<GridColumnConfig> list = service.getGridColumnList(action.getGridId());

        // Sized to the row count, so an empty stored list yields an empty result.
        ArrayList<IColumnConfigState> result = new ArrayList<IColumnConfigState>(list.size());
        for (GridColumnConfig gcc:list){
            // The header is left unset, so get("name") on these objects returns the column id
            // until a header is set.
            ColumnConfigState ccs = new ColumnConfigState();
            ccs.setId(gcc.getId());
            ccs.setType(gcc.getColumnType());
            ccs.setColumnId(gcc.getColumnId());
            ccs.setColumnDataId(gcc.getColumnDataId());
            ccs.setWidth(gcc.getWidth());
            result.add(ccs);

        }
        return new LoadGridStateResult(result);
    }
}
