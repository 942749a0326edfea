/*
 * Flips the selected flag of one attribute pair. The parent SyncPair is looked up by parent id in
 * the SyncSession under "merge", and then the attribute is looked up by property id within that
 * pair. Only that attribute changes; the parent's selection and the other attributes stay as they
 * are.
 */
package com.sydeto.dbmaster.gwt.module.merge.handler.action;

import com.sydeto.dbmaster.gwt.module.merge.client.action.SelectSyncAttributePairAction;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.dbmaster.sync.api.SyncAttributePair;
import com.sydeto.dbmaster.sync.api.SyncPair;
import com.sydeto.dbmaster.sync.api.SyncSession;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.VoidResult;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.gwt.service.impl.session.ISession;

public class SelectSyncAttributePairActionHandler extends
        DbMasterActionHandler<SelectSyncAttributePairAction,VoidResult> {

    public SelectSyncAttributePairActionHandler() {
        super(SelectSyncAttributePairAction.class);
    }

    @Override
    public VoidResult execute(ExecutionContext context,SelectSyncAttributePairAction action) throws Exception {
        ISession session = WebSecurityUtil.getSession();
        SyncSession syncSession = (SyncSession) session.getAttribute("merge");
        // The property id is resolved within the pair found here, not across the whole session.
        long parentId = action.getParentId();
        SyncPair pair = syncSession.findPairById(parentId);
        SyncAttributePair attr = pair.findAttrubuteById(action.getPropertyId());
        attr.setSelected(!attr.isSelected());
        return VoidResult.SUCCESS;
    }

}
