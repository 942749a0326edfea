package com.sydeto.gwt.dispatch.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * What a dispatched action answers with.
 */
public interface Result extends IsSerializable {
}
