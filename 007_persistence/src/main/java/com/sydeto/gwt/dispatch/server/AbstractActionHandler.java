package com.sydeto.gwt.dispatch.server;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.gwt.dispatch.shared.Result;

/**
 * Executes one action type; the dispatch finds it by {@link #getActionType()}.
 */
public abstract class AbstractActionHandler<A extends Action<R>, R extends Result> {

    private final Class<A> actionType;

    public AbstractActionHandler(Class<A> actionType) {
        this.actionType = actionType;
    }

    public Class<A> getActionType() {
        return actionType;
    }

    public abstract R execute(A action, ExecutionContext context) throws DispatchException;

    /**
     * Undoes what execute did; nothing to undo by default.
     */
    public void rollback(A action, R result, ExecutionContext context) throws DispatchException {
    }
}
