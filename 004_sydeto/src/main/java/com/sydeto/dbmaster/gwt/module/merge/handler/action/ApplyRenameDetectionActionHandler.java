/*
 * Applies the rename matches the user has ticked in the rename-detection result. It reads the
 * SyncSession under "merge" and the SyncSimilarInfo under "merge-detect". For each selected
 * MatchPair it points the target pair at the source pair's source object, resyncs it, names it
 * after the source and marks it COPIED. The detection result is then removed from the session.
 */
package com.sydeto.dbmaster.gwt.module.merge.handler.action;

import com.sydeto.dbmaster.gwt.module.merge.client.action.ApplyRenameDetectionAction;
import com.sydeto.dbmaster.gwt.module.merge.model.SyncSimilarInfo;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.dbmaster.sync.api.MatchPair;
import com.sydeto.dbmaster.sync.api.SyncPair;
import com.sydeto.dbmaster.sync.api.SyncSession;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.VoidResult;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.gwt.service.impl.session.ISession;

public class ApplyRenameDetectionActionHandler extends DbMasterActionHandler<ApplyRenameDetectionAction,VoidResult> {

    public ApplyRenameDetectionActionHandler() {
        super(ApplyRenameDetectionAction.class);
    }

    @Override
    public VoidResult execute(ExecutionContext context,ApplyRenameDetectionAction action) throws Exception {
        ISession session = WebSecurityUtil.getSession();
        SyncSession syncSession = (SyncSession) session.getAttribute("merge");
        SyncSimilarInfo similarInfo = (SyncSimilarInfo)session.getAttribute("merge-detect");
        
        for (MatchPair mp:similarInfo.getList()) {
            if (mp.isSelected()){
                //  apply to target
                SyncPair target = mp.getTarget();
                // The new source is set before sync so the resync uses it; the name and COPIED are
                // set after sync, so they are the values this handler leaves on the pair.
                target.setSource(mp.getSource().getSource());
                target.sync(syncSession);
                target.setSourceName(mp.getSource().getUniqueSourceName());
                target.setChangeType(SyncPair.ChangeType.COPIED);
            }
        }
        
        session.removeAttribute("merge-detect");        
        
        return VoidResult.SUCCESS;
    }

}
