/*
 * Dispatch action with no fields whose declared result type is UISecurityContext.
 */
package com.sydeto.dbmaster.wire.client.dispatch.action;

import com.sydeto.dbmaster.gwt.security.UISecurityContext;
import com.sydeto.gwt.dispatch.shared.Action;

public class GetContextAction implements Action<UISecurityContext> {

}
