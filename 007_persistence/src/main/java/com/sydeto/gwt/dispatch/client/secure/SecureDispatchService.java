package com.sydeto.gwt.dispatch.client.secure;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.gwt.dispatch.shared.Result;
import com.sydeto.gwt.dispatch.shared.secure.ContextAccessor;
import com.google.gwt.user.client.rpc.RemoteService;

/**
 * The GWT RPC service that the dispatch servlet answers: one action with the caller's context.
 */
public interface SecureDispatchService extends RemoteService {
    Result execute(ContextAccessor context, Action<?> action) throws DispatchException;
}
