/*
 * Dispatch action requesting a market operation, such as install, enable or update, on the item
 * given by symbolicName and version; it yields no result.
 */
package com.sydeto.dbmaster.gwt.module.market.client.action;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.VoidResult;

public class MarketOperationAction implements Action<VoidResult> {
    public enum MarketAction { INSTALL, UNINSTALL, ENABLE, DISABLE, UPDATE, UPDATE_ALL, ABORT };
    
    MarketAction action;
    String symbolicName;
    String version;
    
    /**
     * The no-argument constructor leaves action, symbolicName and version null.
     */
    MarketOperationAction() {   }
    
    public MarketOperationAction(MarketAction action, String symbolicName, String version) {
        this.action=action;
        this.symbolicName=symbolicName;
        this.version=version;
    }

    public MarketAction getAction() {
        return action;
    }

    public String getSymbolicName() {
        return symbolicName;
    }

    public String getVersion() {
        return version;
    }
    
}
