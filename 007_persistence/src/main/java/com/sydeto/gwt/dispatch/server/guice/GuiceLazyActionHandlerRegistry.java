/*
 * Maps an action's exact runtime class to the injected Guice provider of its handler. The provider
 * is called only on the first lookup for that class, and the instance is cached, so later lookups
 * of the same class share one handler.
 */
package com.sydeto.gwt.dispatch.server.guice;

import com.sydeto.gwt.dispatch.server.AbstractActionHandler;
import com.sydeto.gwt.dispatch.server.ActionHandlerRegistry;
import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.Result;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates each handler through Guice the first time its action comes, then keeps it.
 */
public class GuiceLazyActionHandlerRegistry implements ActionHandlerRegistry {

    private final Map<Class<?>, Provider<AbstractActionHandler<?, ?>>> providers;
    private final Map<Class<?>, AbstractActionHandler<?, ?>> handlers = new ConcurrentHashMap<Class<?>, AbstractActionHandler<?, ?>>();

    @Inject
    public GuiceLazyActionHandlerRegistry(Map<Class<?>, Provider<AbstractActionHandler<?, ?>>> providers) {
        this.providers = providers;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <A extends Action<R>, R extends Result> AbstractActionHandler<A, R> findHandler(A action) {
        // Lookup is by exact class, so a subclass of a registered action finds no provider and
        // gets null.
        Provider<AbstractActionHandler<?, ?>> provider = providers.get(action.getClass());
        if (provider == null) {
            return null;
        }
        // ConcurrentHashMap.computeIfAbsent calls the provider at most once per class, even when
        // lookups run at the same time. The unchecked cast holds only if each binding pairs an
        // action class with a handler for that action.
        return (AbstractActionHandler<A, R>) handlers.computeIfAbsent(action.getClass(), c -> provider.get());
    }
}
