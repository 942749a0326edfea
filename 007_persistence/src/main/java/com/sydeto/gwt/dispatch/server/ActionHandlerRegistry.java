package com.sydeto.gwt.dispatch.server;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.Result;

/**
 * Finds the handler of an action; null when none is registered for its class.
 */
public interface ActionHandlerRegistry {
    <A extends Action<R>, R extends Result> AbstractActionHandler<A, R> findHandler(A action);
}
