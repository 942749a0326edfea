package com.sydeto.gwt.dispatch.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A command sent from the client to the dispatch servlet; R is the result type it answers with.
 */
public interface Action<R extends Result> extends IsSerializable {
}
