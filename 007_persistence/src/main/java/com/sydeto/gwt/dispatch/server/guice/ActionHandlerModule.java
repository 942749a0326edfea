package com.sydeto.gwt.dispatch.server.guice;

import com.sydeto.gwt.dispatch.server.AbstractActionHandler;
import com.sydeto.gwt.dispatch.shared.Action;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;

/**
 * Subclasses bind their actions to handlers in configureHandlers. The bindings go into one map,
 * action class to handler, that the dispatch's handler registry reads.
 */
public abstract class ActionHandlerModule extends AbstractModule {

    public static final TypeLiteral<Class<?>> ACTION_TYPE = new TypeLiteral<Class<?>>() {};
    public static final TypeLiteral<AbstractActionHandler<?, ?>> HANDLER_TYPE = new TypeLiteral<AbstractActionHandler<?, ?>>() {};

    @Override
    protected final void configure() {
        configureHandlers();
    }

    protected abstract void configureHandlers();

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void bindHandler(Class<? extends Action> actionClass, Class<? extends AbstractActionHandler> handlerClass) {
        MapBinder.newMapBinder(binder(), ACTION_TYPE, HANDLER_TYPE).addBinding(actionClass)
                .to((Class<? extends AbstractActionHandler<?, ?>>) handlerClass);
    }

    /**
     * Equality by class, so a module that several others install is configured once.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
