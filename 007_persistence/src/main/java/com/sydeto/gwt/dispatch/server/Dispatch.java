package com.sydeto.gwt.dispatch.server;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.gwt.dispatch.shared.Result;

/**
 * Executes an action through the handler registered for its class.
 */
public interface Dispatch {
    <A extends Action<R>, R extends Result> R execute(A action) throws DispatchException;
}
