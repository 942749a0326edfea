/*
 * Dispatch action carrying a server name and a database name, answered with a StringResult.
 * getConnectionName returns the server name, and the no-argument constructor leaves both fields
 * null.
 */
package com.sydeto.itinventory.client.command;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.StringResult;

public class DatabaseHistoryAction implements Action<StringResult> {
	private String serverName;
	private String databaseName;
    
	DatabaseHistoryAction() { };
	
	public DatabaseHistoryAction(String serverName,String databaseName) {
		this.serverName = serverName;
		this.databaseName = databaseName;
	}
	
	public String getConnectionName() {
		return serverName;
	}
	
	public String getDatabaseName() {
      return databaseName;
  }
    
}
