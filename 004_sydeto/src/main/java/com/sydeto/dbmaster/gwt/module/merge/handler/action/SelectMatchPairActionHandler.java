/*
 * Toggles one rename-detection match in the SyncSimilarInfo stored under "merge-detect". Selecting
 * a match first clears every other selected match that shares its target pair, so no other match
 * on that target stays selected. Deselecting touches nothing else.
 */
package com.sydeto.dbmaster.gwt.module.merge.handler.action;

import com.sydeto.dbmaster.gwt.module.merge.client.action.SelectMatchPairAction;
import com.sydeto.dbmaster.gwt.module.merge.model.SyncSimilarInfo;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.dbmaster.sync.api.MatchPair;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.VoidResult;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.gwt.service.impl.session.ISession;

public class SelectMatchPairActionHandler extends DbMasterActionHandler<SelectMatchPairAction,VoidResult> {

    public SelectMatchPairActionHandler() {
        super(SelectMatchPairAction.class);
    }

    @Override
    public VoidResult execute(ExecutionContext context,
            SelectMatchPairAction action) throws Exception {
        ISession session = WebSecurityUtil.getSession();
        SyncSimilarInfo similarInfo = (SyncSimilarInfo)session.getAttribute("merge-detect");
        MatchPair item = similarInfo.findMatchItemById(action.getMatchId());
        
        // This check runs before the toggle: with A and B both on target T and A selected,
        // selecting B first unselects A, and then B flips to selected.
        if (!item.isSelected()) {
            for (MatchPair mi:similarInfo.getList()) {
                // Targets are compared with ==, so only the same SyncPair instance counts as a
                // shared target.
                if (mi!=item && mi.isSelected() && mi.getTarget() == item.getTarget()){
                    mi.setSelected(false);
                }
            }
        }
        
        item.setSelected(!item.isSelected());
        
        return VoidResult.SUCCESS;
    }

}
