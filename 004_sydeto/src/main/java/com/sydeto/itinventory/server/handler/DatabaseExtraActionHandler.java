/*
 * Answers a DatabaseExtraAction by finding the database from its connection name and database
 * name, then returning InventoryService's extra-info text for it as a StringResult.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.StringResult;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.model.Database;
import com.sydeto.itinventory.client.command.DatabaseExtraAction;
import com.sydeto.util.InjectorUtil;

public class DatabaseExtraActionHandler extends DbMasterActionHandler<DatabaseExtraAction, StringResult> {

    public DatabaseExtraActionHandler() {
        super(DatabaseExtraAction.class);
    }

    @Override
    public StringResult execute(ExecutionContext context, DatabaseExtraAction action) {
        InventoryService inventoryService = InjectorUtil.getInstance(InventoryService.class);
        // The action carries names rather than an id, so the pair of connection name and database
        // name together selects the database.
        Database database = inventoryService.findDatabaseByConnectionNameDbName(
                action.getConnectionName(),action.getDatabaseName());
        String info = inventoryService.getDatabaseExtraInfo(database);
        return new StringResult(info);
    }
}
