/*
 * Finds the handler for an action's class in the injected registry and runs the action with it,
 * giving each call a new, empty execution context.
 */
package com.sydeto.gwt.dispatch.server;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.gwt.dispatch.shared.Result;
import com.sydeto.gwt.dispatch.shared.ServiceException;

/**
 * Runs each action in a context of its own with the handler that the registry finds.
 */
public class SimpleDispatch implements Dispatch {

    private final ActionHandlerRegistry registry;

    public SimpleDispatch(ActionHandlerRegistry registry) {
        this.registry = registry;
    }

    @Override
    public <A extends Action<R>, R extends Result> R execute(A action) throws DispatchException {
        // Each call gets a new anonymous context, so no state carries over from one action to the
        // next. Subclasses can call doActionExecute with a context of their own.
        return doActionExecute(action, new ExecutionContext() {});
    }

    protected <A extends Action<R>, R extends Result> R doActionExecute(A action, ExecutionContext ctx)
            throws DispatchException {
        AbstractActionHandler<A, R> handler = registry.findHandler(action);
        // The registry answers null for an action class it does not know. That is turned into a
        // ServiceException naming the class, rather than a NullPointerException on the next line.
        if (handler == null) {
            throw new ServiceException("No handler is registered for " + action.getClass().getName());
        }
        return handler.execute(action, ctx);
    }
}
