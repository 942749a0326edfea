package com.sydeto.gwt.dispatch.shared.secure;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * What the client sends with every dispatch call besides the action.
 */
public class ContextAccessor implements IsSerializable {
}
