/*
 * Changes which sync pairs are selected in the SyncSession under "merge". With a bulk selection
 * kind, it acts on the direct children of one parent, which is the session's sync result when no
 * id is given: it sets all of them, none of them, or those of one change type to the requested
 * flag. Without a selection kind, it toggles a single pair with its whole subtree and, when
 * selecting, every ancestor. In both cases, a stored rename-detection result whose pair id matches
 * the affected parent is discarded.
 */
package com.sydeto.dbmaster.gwt.module.merge.handler.action;

import com.sydeto.dbmaster.gwt.module.merge.client.action.SelectSyncPairAction;
import com.sydeto.dbmaster.gwt.module.merge.model.SyncSimilarInfo;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.dbmaster.sync.api.SyncPair;
import com.sydeto.dbmaster.sync.api.SyncSession;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.VoidResult;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.gwt.service.impl.session.ISession;

import java.util.List;

public class SelectSyncPairActionHandler extends DbMasterActionHandler<SelectSyncPairAction,VoidResult> {

    public SelectSyncPairActionHandler() {
        super(SelectSyncPairAction.class);
    }

    @Override
    public VoidResult execute(ExecutionContext context,SelectSyncPairAction action) throws Exception {
        ISession session = WebSecurityUtil.getSession();
        SyncSession syncSession = (SyncSession) session.getAttribute("merge");
        SyncPair parentPair;
        if (action.getSelection()!=null){
            // A null id means the root of the result tree; otherwise the children of the given
            // pair are affected.
            parentPair = action.getId() == null ? syncSession.getSyncResult() : syncSession.findPairById(action.getId());
            switch (action.getSelection()) {
            case ALL:
                doSelectLocal(parentPair, true);
                break;
            case NONE:
                doSelectLocal(parentPair, false);
                break;
            case CHANGED:
                // For the change-type choices, action.isSelect() decides on or off; ALL and NONE
                // ignore it.
                doSelectLocal(parentPair, SyncPair.ChangeType.CHANGED, action.isSelect());
                break;
            case DELETED:
                doSelectLocal(parentPair, SyncPair.ChangeType.DELETED, action.isSelect());
                break;
            case NEW:
                doSelectLocal(parentPair, SyncPair.ChangeType.NEW, action.isSelect());
                break;
            case EQUALS:
                doSelectLocal(parentPair, SyncPair.ChangeType.EQUALS, action.isSelect());
                break;
            }
        } else {
            // Here getId must be set, because unboxing a null id into long throws
            // NullPointerException.
            long parentId = action.getId();
            SyncPair pair = syncSession.findPairById(parentId);
            doSelect(pair, !pair.isSelected());
            // The toggled pair's parent, not the pair itself, is what gets compared with the
            // detection result below.
            parentPair = pair.getParentPair();
        }
        SyncSimilarInfo similarInfo = (SyncSimilarInfo)session.getAttribute("merge-detect");
        // The detection result is dropped only when its pair id equals this parent's id; results
        // for other parents stay in place.
        if (similarInfo!=null && parentPair != null && similarInfo.getPairId()==parentPair.getId()){
            session.removeAttribute("merge-detect");
        }
        return VoidResult.SUCCESS;
    }


    /**
     * Only direct children whose change type equals type are set, while other children and deeper
     * levels stay untouched. The raw double cast lets getChildren be iterated as a list of
     * SyncPair.
     */
    private void doSelectLocal(SyncPair parentPair,SyncPair.ChangeType type, boolean select) {
        for (SyncPair pair:(List<SyncPair>)(List)parentPair.getChildren()) {
            if (pair.getChangeType() == type){
                pair.setSelected(select);
            }
        }
    }

    /**
     * Sets every direct child but none of the grandchildren.
     */
    private void doSelectLocal(SyncPair parentPair, boolean selected) {
        for (SyncPair pair:(List<SyncPair>)(List)parentPair.getChildren()) {
            pair.setSelected(selected);
        }
    }


    /**
     * Deselecting clears only the subtree, while selecting also marks the whole ancestor chain.
     * For example, in root > A > B, selecting B selects B's subtree, A and root; deselecting B
     * leaves A and root selected.
     */
    private void doSelect(SyncPair pair,boolean select) {
        doRecursiveSelect(pair, select);
        if (select) { // select all ancestors too
            pair = pair.getParentPair();
            while(pair!=null) {
                pair.setSelected(true);
                pair = pair.getParentPair();
            }
        }
    }
    
    /**
     * Depth-first: each pair is set before its children, all the way down to the leaves.
     */
    private void doRecursiveSelect(SyncPair parentPair, boolean selected) {
        parentPair.setSelected(selected);
        for (SyncPair pair:(List<SyncPair>)(List)parentPair.getChildren()) {
            doRecursiveSelect(pair, selected);
        }
    }
}
