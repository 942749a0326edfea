/*
 * Answers a DatabaseHistoryAction the same way as the extra-info handler but returns
 * InventoryService's history text. It resolves the database from the connection name and database
 * name and wraps the text in a StringResult.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.StringResult;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.model.Database;
import com.sydeto.itinventory.client.command.DatabaseHistoryAction;
import com.sydeto.util.InjectorUtil;

public class DatabaseHistoryActionHandler extends DbMasterActionHandler<DatabaseHistoryAction, StringResult> {

    public DatabaseHistoryActionHandler() {
        super(DatabaseHistoryAction.class);
    }

    @Override
    public StringResult execute(ExecutionContext context, DatabaseHistoryAction action) {
        InventoryService inventoryService = InjectorUtil.getInstance(InventoryService.class);
        Database database = inventoryService.findDatabaseByConnectionNameDbName(
                action.getConnectionName(),action.getDatabaseName());
        // The history text is built by the service from the resolved entity, not from the names.
        String info = inventoryService.getDatabaseHistoryInfo(database);
        return new StringResult(info);
    }
}
