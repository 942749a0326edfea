package com.sydeto.dbmaster.gwt.module.bulk.client.action;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.IntegerResult;

/**
 * Selects or deselects rows in the bulk snapshot of the callback named by id; a null entityId
 * applies to every row. The answer is the number of selected rows.
 */
public class BulkSelectAction implements Action<IntegerResult> {
    private String id;
    private long[] entityId;
    private boolean selected;

    BulkSelectAction() {
        // RPC ctor
    }

    public BulkSelectAction(String id, long[] entityId, boolean selected) {
        this.id = id;
        this.entityId = entityId;
        this.selected = selected;
    }

    public String getId() {
        return id;
    }

    public long[] getEntityId() {
        return entityId;
    }

    public boolean isSelected() {
        return selected;
    }
}
