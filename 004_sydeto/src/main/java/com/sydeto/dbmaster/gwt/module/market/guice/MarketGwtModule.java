/*
 * Registers the market module with Guice. It binds MarketBackendHandler as the paging handler for
 * UIMarketPlugin under the name "market", and MarketOperationActionHandler as the handler for
 * MarketOperationAction. It also binds the service interface that MarketBackendHandler looks up to
 * its implementation.
 */
package com.sydeto.dbmaster.gwt.module.market.guice;

import com.sydeto.dbmaster.gwt.module.market.client.action.MarketOperationAction;
import com.sydeto.dbmaster.gwt.module.market.client.model.UIMarketPlugin;
import com.sydeto.dbmaster.gwt.module.market.handler.MarketBackendHandler;
import com.sydeto.dbmaster.gwt.module.market.handler.MarketOperationActionHandler;
import com.sydeto.dbmaster.gwt.module.market.impl.MarketOsgiServiceImpl;
import com.sydeto.dbmaster.gwt.module.market.service.MarketOsgiGwtService;
import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.gwt.dispatch.server.guice.ActionHandlerModule;
import com.sydeto.persistence.server.guice.PersistenceHandlerModule;

public final class MarketGwtModule extends AbstractSingletonModule {
    @Override
    protected void configure() {
        install(new PersistenceHandlerModule() {
            @Override
            protected void configureHandlers() {
                bindHandler(UIMarketPlugin.class,"market", MarketBackendHandler.class);
            }
        });  
        install(new ActionHandlerModule() {
            @Override
            protected void configureHandlers() {
                bindHandler(MarketOperationAction.class, MarketOperationActionHandler.class);
            }
        });
        // MarketBackendHandler obtains MarketOsgiGwtService through the injector on each page
        // load, so it depends on this binding.
        bind(MarketOsgiGwtService.class).to(MarketOsgiServiceImpl.class);
    }
}
