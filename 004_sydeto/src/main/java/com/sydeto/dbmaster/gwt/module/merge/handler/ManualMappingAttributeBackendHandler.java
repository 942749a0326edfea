/*
 * Serves one page of attribute pairs for a trial mapping between two sync pairs chosen by the
 * client. It takes the source side of the pair with id src_id and the target side of the pair with
 * id trg_id from the SyncSession stored under the "merge" session attribute. It builds a new
 * SyncPair over them, syncs it against that session, sorts its attributes with the main attribute
 * handler's sort, and converts only the requested slice to UI models.
 */
package com.sydeto.dbmaster.gwt.module.merge.handler;

import com.sydeto.dbmaster.gwt.module.merge.client.model.UISyncPairAttribute;
import com.sydeto.dbmaster.gwt.module.merge.convertor.SyncAttributePairEntityConvertor;
import com.sydeto.dbmaster.sync.api.SyncAttributePair;
import com.sydeto.dbmaster.sync.api.SyncPair;
import com.sydeto.dbmaster.sync.api.SyncSession;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.gwt.service.impl.session.ISession;
import com.sydeto.persistence.server.handler.BackendHandler;
import com.sydeto.persistence.shared.ExPagingLoadResult;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.SortInfo;

import java.util.ArrayList;
import java.util.List;

public class ManualMappingAttributeBackendHandler extends BackendHandler<UISyncPairAttribute> {

    @Override
    public ExPagingLoadResult<UISyncPairAttribute> pageLoad(int offset, int limit, SortInfo sort, ModelData config) throws DispatchException {
        // Both ids must be present in config as Long values; unboxing a missing one throws
        // NullPointerException.
        long sourceId = (Long) config.get("src_id");
        long targetId = (Long) config.get("trg_id");
        ISession session = WebSecurityUtil.getSession();
        SyncSession syncSession = (SyncSession) session.getAttribute("merge");
        SyncPair source = syncSession.findPairById(sourceId);
        SyncPair target = syncSession.findPairById(targetId);
        
        // The source side comes from the first pair and the target side from the second, so the
        // attributes show how those two objects would line up.
        SyncPair map = new SyncPair(null, source.getSource(), target.getTarget());
        map.sync(syncSession);
        
        List<SyncAttributePair> attributes = map.getAttributes();
        MainSyncPairAttributeBackendHandler.doSort(sort, attributes);
        
        ArrayList<UISyncPairAttribute> clientList = SyncAttributePairEntityConvertor.get().toClientList(
                                                    MainSyncPairBackendHandler.subList(attributes, offset, limit), null);
        
        // The total is the full attribute count, not the page length, so the paging grid can count
        // pages; with 25 attributes it reports 25 whatever offset and limit are.
        return new ExPagingLoadResult<UISyncPairAttribute>(clientList, offset, attributes.size());
        
    }

}
