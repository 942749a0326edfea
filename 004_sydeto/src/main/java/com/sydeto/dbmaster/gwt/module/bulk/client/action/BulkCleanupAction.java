/*
 * Carries the id of a registered callback so the server can drop that callback's bulk snapshot;
 * the reply carries no value.
 */
package com.sydeto.dbmaster.gwt.module.bulk.client.action;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.VoidResult;

public class BulkCleanupAction implements Action<VoidResult>{
    private String id;

    BulkCleanupAction() {
        // RPC ctor
    }
    
    public BulkCleanupAction(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

}
