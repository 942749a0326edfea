/*
 * Answers an ApplicationExtraInformationAction with the extra-information text for one
 * application. It finds the application by the name in the action, asks InventoryService for its
 * extra info, and wraps the string in a StringResult.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.StringResult;
import com.sydeto.inventory.api.InventoryService;
import com.sydeto.inventory.model.Application;
import com.sydeto.itinventory.client.command.ApplicationExtraInformationAction;
import com.sydeto.util.InjectorUtil;

public class ApplicationExtraInformationActionHandler
  extends DbMasterActionHandler<ApplicationExtraInformationAction, StringResult> {
    public ApplicationExtraInformationActionHandler() {
        super(ApplicationExtraInformationAction.class);
    }

    @Override
    public StringResult execute(ExecutionContext context, ApplicationExtraInformationAction action) {
        // The service is fetched from the injector on every call rather than held in a field.
        final InventoryService invService = InjectorUtil.getInstance(InventoryService.class);
        Application application = invService.findApplicationByName(action.getApplicationName());
        String info = invService.getApplicationExtraInfo(application);
        return new StringResult(info);
    }
}
