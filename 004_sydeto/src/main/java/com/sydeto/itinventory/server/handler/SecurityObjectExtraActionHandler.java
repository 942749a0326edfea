/*
 * Handles a SecurityObjectExtraAction by finding the security object from its source, server name
 * and id, asking InventoryService for its extra information text, and returning that text wrapped
 * in a StringResult.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.StringResult;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.model.SecurityObject;
import com.sydeto.itinventory.client.command.SecurityObjectExtraAction;
import com.sydeto.util.InjectorUtil;

public class SecurityObjectExtraActionHandler extends DbMasterActionHandler<SecurityObjectExtraAction, StringResult> {
    public SecurityObjectExtraActionHandler() {
        // Registers with the base handler the action type this handler answers.
        super(SecurityObjectExtraAction.class);
    }

    @Override
    public StringResult execute(ExecutionContext context, SecurityObjectExtraAction action) {
        final InventoryService inventoryService = InjectorUtil.getInstance(InventoryService.class);
        // The three action fields form the lookup key and are passed in this order: source, server
        // name, id.
        SecurityObject securityObject = inventoryService.findSecurityObjectByKey(
                action.getSource(),action.getServerName(),action.getId());
        String info = inventoryService.getSecurityObjectExtraInfo(securityObject);
        return new StringResult(info);
    }

}
