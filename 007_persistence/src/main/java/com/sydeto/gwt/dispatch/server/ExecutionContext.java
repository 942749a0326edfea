package com.sydeto.gwt.dispatch.server;

/**
 * The context of one dispatch call, handed to the handler that executes the action.
 */
public interface ExecutionContext {
}
