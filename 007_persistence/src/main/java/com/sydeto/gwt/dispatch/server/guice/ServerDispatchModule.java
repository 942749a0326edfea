/*
 * Binds Dispatch and ActionHandlerRegistry to the implementation classes given to the constructor,
 * each as a singleton. It also declares the action-to-handler map, so the registry can be injected
 * even when no handler module adds entries.
 */
package com.sydeto.gwt.dispatch.server.guice;

import com.sydeto.gwt.dispatch.server.ActionHandlerRegistry;
import com.sydeto.gwt.dispatch.server.Dispatch;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;

/**
 * Binds the dispatch and the handler registry that reads the handlers of every ActionHandlerModule.
 */
public class ServerDispatchModule extends AbstractModule {

    private final Class<? extends Dispatch> dispatchClass;
    private final Class<? extends ActionHandlerRegistry> registryClass;

    public ServerDispatchModule(Class<? extends Dispatch> dispatchClass, Class<? extends ActionHandlerRegistry> registryClass) {
        this.dispatchClass = dispatchClass;
        this.registryClass = registryClass;
    }

    @Override
    protected void configure() {
        // Declaring the map binder here yields an empty map, instead of a missing binding, when no
        // ActionHandlerModule is installed. Guice merges this declaration with theirs because both
        // use the same key and value types.
        MapBinder.newMapBinder(binder(), ActionHandlerModule.ACTION_TYPE, ActionHandlerModule.HANDLER_TYPE);
        bind(Dispatch.class).to(dispatchClass).in(Singleton.class);
        bind(ActionHandlerRegistry.class).to(registryClass).in(Singleton.class);
    }
}
