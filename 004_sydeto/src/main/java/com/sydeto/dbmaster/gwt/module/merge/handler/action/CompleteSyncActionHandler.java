/*
 * Ends a merge session. Unless the action is a cancel, it applies the pending changes of the
 * SyncSession under "merge" through a method marked @Transactional. It then removes the four
 * merge-related session attributes in every case, including when no SyncSession is present.
 */
package com.sydeto.dbmaster.gwt.module.merge.handler.action;

import com.sydeto.dbmaster.gwt.module.merge.client.action.CompleteSyncAction;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.dbmaster.sync.api.SyncSession;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.VoidResult;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.gwt.service.impl.session.ISession;
import com.google.inject.persist.Transactional;

public class CompleteSyncActionHandler extends DbMasterActionHandler<CompleteSyncAction,VoidResult> {

    public CompleteSyncActionHandler() {
        super(CompleteSyncAction.class);
    }

    @Override
    public VoidResult execute(ExecutionContext context,CompleteSyncAction action) throws Exception {
        ISession session = WebSecurityUtil.getSession();
        SyncSession syncSession = (SyncSession) session.getAttribute("merge");
        
        if (syncSession!=null){
            if (!action.isCancel()){
                commit(syncSession);
            }
        }
        
        // Cleanup runs for commit, cancel and a missing session alike, so later handlers reading
        // these keys get null.
        session.removeAttribute("merge");
        session.removeAttribute("merge-preview");
        session.removeAttribute("merge-detect");
        session.removeAttribute("merge-query");
        
        return VoidResult.SUCCESS;
    }

    @Transactional
    protected void commit(SyncSession syncSession) {
        syncSession.applyChanges();
    }


}
