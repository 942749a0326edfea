/*
 * Registers the grid-state dispatch wiring with Guice: load and save actions are each routed to
 * their handler, and the column-state service interface is bound to its implementation, which both
 * handlers fetch through getInstance.
 */
package com.sydeto.dbmaster.grid.server.guice;

import com.sydeto.dbmaster.grid.client.command.LoadGridStateAction;
import com.sydeto.dbmaster.grid.client.command.SaveGridStateAction;
import com.sydeto.dbmaster.grid.server.handler.LoadGridStateActionHandler;
import com.sydeto.dbmaster.grid.server.handler.SaveGridStateActionHandler;
import com.sydeto.dbmaster.grid.server.service.GridColumnStateService;
import com.sydeto.dbmaster.grid.server.service.GridColumnStateServiceImpl;
import com.sydeto.gwt.dispatch.server.guice.ActionHandlerModule;

/**
 * Guice module to bind actions to handlers
 */
public final class GridStateModule extends ActionHandlerModule {
    @Override
    protected void configureHandlers() {
        bindHandler(LoadGridStateAction.class,LoadGridStateActionHandler.class);
        bindHandler(SaveGridStateAction.class,SaveGridStateActionHandler.class);
        // Without this binding, getInstance(GridColumnStateService.class) in the handlers has no
        // implementation to resolve.
        bind(GridColumnStateService.class).to(GridColumnStateServiceImpl.class);
    }
}
