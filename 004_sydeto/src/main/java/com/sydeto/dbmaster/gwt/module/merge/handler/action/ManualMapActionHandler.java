/*
 * Maps one target pair to a chosen source pair in the current SyncSession. The target takes the
 * source pair's source object, is resynced, is renamed after the source's unique source name and
 * is marked COPIED. This is the same per-pair sequence the rename-detection apply handler runs for
 * each selected match.
 */
package com.sydeto.dbmaster.gwt.module.merge.handler.action;

import com.sydeto.dbmaster.gwt.module.merge.client.action.ManualMapAction;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.dbmaster.sync.api.SyncPair;
import com.sydeto.dbmaster.sync.api.SyncSession;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.VoidResult;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.gwt.service.impl.session.ISession;

public class ManualMapActionHandler extends DbMasterActionHandler<ManualMapAction,VoidResult> {

    public ManualMapActionHandler() {
        super(ManualMapAction.class);
    }

    @Override
    public VoidResult execute(ExecutionContext context, ManualMapAction action) throws Exception {
        ISession session = WebSecurityUtil.getSession();
        SyncSession syncSession = (SyncSession) session.getAttribute("merge");
        
        long sourceId = action.getSourceId();
        long targetId = action.getTargetId();
        
        SyncPair target = syncSession.findPairById(targetId);
        SyncPair source = syncSession.findPairById(sourceId);
        
        // Order matters: sync runs after the new source is set and before the name and change
        // type, so those two are the final values set here.
        target.setSource(source.getSource());
        target.sync(syncSession);
        target.setSourceName(source.getUniqueSourceName());
        target.setChangeType(SyncPair.ChangeType.COPIED);
        
        return VoidResult.SUCCESS;
    }

}
