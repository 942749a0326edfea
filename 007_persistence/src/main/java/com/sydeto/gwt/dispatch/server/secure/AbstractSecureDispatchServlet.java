package com.sydeto.gwt.dispatch.server.secure;

import com.sydeto.gwt.dispatch.client.secure.SecureDispatchService;
import com.sydeto.gwt.dispatch.shared.secure.ContextAccessor;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

/**
 * GWT RPC servlet of the dispatch; {@link #ctx} holds the context of the call on its thread.
 */
public abstract class AbstractSecureDispatchServlet extends RemoteServiceServlet implements SecureDispatchService {

    protected final ThreadLocal<ContextAccessor> ctx = new ThreadLocal<ContextAccessor>();
}
