/*
 * Dispatch action with no fields, answered with a StringResult.
 */
package com.sydeto.itinventory.client.command;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.StringResult;

public class RefreshNowDatabaseAction implements Action<StringResult> {

}
