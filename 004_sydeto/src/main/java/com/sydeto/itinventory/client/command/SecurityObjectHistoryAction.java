/*
 * Dispatch action carrying a source, a server name and an id, answered with a StringResult. The
 * three fields are set only by the constructor and afterwards only read; the no-argument
 * constructor leaves them null.
 */
package com.sydeto.itinventory.client.command;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.StringResult;

public class SecurityObjectHistoryAction implements Action<StringResult> {
  private String source;
  private String serverName;
  private String id;
  
  SecurityObjectHistoryAction(){ };

  public SecurityObjectHistoryAction(String source, String serverName, String id) {
      this.source = source;
      this.serverName = serverName;
      this.id = id;
  }
  
  public String getSource() {
        return source;
    }
  
  public String getServerName() {
        return serverName;
    }
  
  public String getId() {
        return id;
    }
}
