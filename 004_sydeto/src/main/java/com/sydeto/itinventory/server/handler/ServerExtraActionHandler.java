/*
 * Handles a ServerExtraAction by finding the server by its name, asking InventoryService for that
 * server's extra information text, and returning it in a StringResult.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.StringResult;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.model.Server;
import com.sydeto.itinventory.client.command.ServerExtraAction;
import com.sydeto.util.InjectorUtil;

public class ServerExtraActionHandler extends DbMasterActionHandler<ServerExtraAction, StringResult> {
    public ServerExtraActionHandler() {
        // Tells the base handler which action class this handler serves.
        super(ServerExtraAction.class);
    }

    @Override
    public StringResult execute(ExecutionContext context, ServerExtraAction action) {
        final InventoryService inventoryService = InjectorUtil.getInstance(InventoryService.class);
        // Unlike the security object handlers, this one finds the server by its name alone.
        Server server = inventoryService.findServerByName(action.getServerName());
        String info = inventoryService.getServerExtraInfo(server);
        return new StringResult(info);
    }

}
