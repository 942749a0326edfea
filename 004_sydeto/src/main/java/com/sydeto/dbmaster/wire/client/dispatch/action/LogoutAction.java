/*
 * Dispatch action with no fields whose declared result type is VoidResult.
 */
package com.sydeto.dbmaster.wire.client.dispatch.action;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.VoidResult;

public class LogoutAction implements Action<VoidResult> {

}
