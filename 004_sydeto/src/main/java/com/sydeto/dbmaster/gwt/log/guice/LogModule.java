/*
 * Registers ReconfigureSystemLogActionHandler as the handler that the dispatch layer runs for each
 * ReconfigureSystemLogAction request.
 */
package com.sydeto.dbmaster.gwt.log.guice;

import com.sydeto.dbmaster.gwt.log.ReconfigureSystemLogActionHandler;
import com.sydeto.dbmaster.gwt.module.systemlog.client.action.ReconfigureSystemLogAction;
import com.sydeto.gwt.dispatch.server.guice.ActionHandlerModule;

public class LogModule extends ActionHandlerModule {
    @Override
    protected void configureHandlers() {
        bindHandler(ReconfigureSystemLogAction.class,  ReconfigureSystemLogActionHandler.class);
    }
}
