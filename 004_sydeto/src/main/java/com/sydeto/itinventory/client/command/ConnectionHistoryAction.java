/*
 * Dispatch action carrying a server name, answered with a StringResult; getConnectionName returns
 * that same server name.
 */
package com.sydeto.itinventory.client.command;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.StringResult;

public class ConnectionHistoryAction implements Action<StringResult> {
	private String serverName;
	ConnectionHistoryAction() { };
	
	public ConnectionHistoryAction(String serverName) {
		this.serverName = serverName;
	}
	
	public String getConnectionName() {
		return serverName;
	}
}
