/*
 * Pages the attribute differences of one candidate match from the rename-detection result cached
 * in the HTTP session. It requires DetectSyncPairBackendHandler to have stored a SyncSimilarInfo
 * under MERGE_DETECT first. It reuses the sorting and paging helpers of the other sync handlers,
 * so sort field names and page bounds behave the same as in the main attribute grid.
 */
package com.sydeto.dbmaster.gwt.module.merge.handler;

import com.sydeto.dbmaster.gwt.module.merge.client.model.UISyncPairAttribute;
import com.sydeto.dbmaster.gwt.module.merge.convertor.SyncAttributePairEntityConvertor;
import com.sydeto.dbmaster.gwt.module.merge.model.SyncSimilarInfo;
import com.sydeto.dbmaster.sync.api.SyncAttributePair;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.gwt.service.impl.session.ISession;
import com.sydeto.persistence.server.handler.BackendHandler;
import com.sydeto.persistence.shared.ExPagingLoadResult;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.SortInfo;

import java.util.ArrayList;
import java.util.List;

public class DetectSyncPairAttributeBackendHandler extends BackendHandler<UISyncPairAttribute> {
    
    @Override
    public ExPagingLoadResult<UISyncPairAttribute> pageLoad(int offset, int limit, SortInfo sort, ModelData config)
            throws DispatchException {
        
        // "changeId" here is the id of a match item inside the cached detection result, not a node
        // of the sync tree; the cast unboxes it, so the config must carry it.
        long parentId = (Long) config.get("changeId");
        ISession session = WebSecurityUtil.getSession();
        SyncSimilarInfo similarInfo = (SyncSimilarInfo) session.getAttribute(MainSyncPairBackendHandler.MERGE_DETECT);
        List<SyncAttributePair> list = similarInfo.findMatchItemById(parentId).getAttributes();
        
        // Collections.sort reorders the list object that getAttributes returned in place, and only
        // then is the page cut from it.
        MainSyncPairAttributeBackendHandler.doSort(sort,list);
        
        ArrayList<UISyncPairAttribute> clientList = SyncAttributePairEntityConvertor.get()
                .toClientList(MainSyncPairBackendHandler.subList(list, offset, limit),null);
        
        // The total is the size of the whole attribute list, not the page, so the grid can work
        // out how many pages exist.
        return new ExPagingLoadResult<UISyncPairAttribute>(clientList,offset,list.size());
    }
}
