package com.sydeto.dbmaster.gwt.module.merge.client.action;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.VoidResult;

/**
 * Maps the target pair onto the source object of the source pair, both by pair id.
 */
public class ManualMapAction implements Action<VoidResult> {
    private long sourceId;
    private long targetId;

    ManualMapAction() {
    }

    public ManualMapAction(long sourceId, long targetId) {
        this.sourceId = sourceId;
        this.targetId = targetId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }
}
