/*
 * Dispatch action with no fields whose declared result type is StringResult.
 */
package com.sydeto.dbmaster.wire.client.dispatch.action;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.StringResult;

public class CheckUpdateAction implements Action<StringResult> {

}
