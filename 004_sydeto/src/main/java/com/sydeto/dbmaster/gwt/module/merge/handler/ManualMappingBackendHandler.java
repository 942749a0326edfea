/*
 * Pages the candidate objects offered for manual mapping. When config carries an id, the list is
 * just that one pair from the SyncSession under "merge". Otherwise the session searches by the
 * query text, optionally relative to the pair named by related_id, on the source or target side
 * chosen by the boolean source flag. The same flag decides whether the convertor gets
 * ManualMapEntityConvertor.SOURCE_NAME or null, and the page is cut from the full list before
 * conversion.
 */
package com.sydeto.dbmaster.gwt.module.merge.handler;

import com.sydeto.dbmaster.gwt.module.merge.client.model.UIManualMapObject;
import com.sydeto.dbmaster.gwt.module.merge.convertor.ManualMapEntityConvertor;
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
import java.util.Collections;
import java.util.List;

public class ManualMappingBackendHandler extends BackendHandler<UIManualMapObject> {

    @Override
    public ExPagingLoadResult<UIManualMapObject> pageLoad(int offset, int limit, SortInfo sort, ModelData config) throws DispatchException {
        ISession session = WebSecurityUtil.getSession();
        SyncSession syncSession = (SyncSession) session.getAttribute("merge");
        
        // The source flag must be set, because a missing value fails on unboxing; it picks both
        // the search side and the convertor argument below.
        boolean source = (Boolean) config.get("source");
        Long paramId = (Long)config.get("id");
        
        List<SyncPair> list;
        
        if (paramId !=null){
            // A given id bypasses the search entirely, so query and related_id are ignored and the
            // list holds exactly one element.
            list = Collections.singletonList(syncSession.findPairById(paramId));
        } else {
            String query=(String)config.get("query");
            Long relatedId = (Long)config.get("related_id");
            list = syncSession.findObjects(query, 
                                           relatedId != null? syncSession.findPairById(relatedId) : null,
                                           source? SyncSession.SearchTarget.SOURCE : SyncSession.SearchTarget.TARGET);
        }
        ArrayList<UIManualMapObject> clientList = ManualMapEntityConvertor.get().toClientList(
                                                MainSyncPairBackendHandler.subList(list, offset, limit),
                                                source? ManualMapEntityConvertor.SOURCE_NAME:null);
        
        // The total reports the whole match count, for example 1 for the id lookup, so paging
        // works on the full result.
        return new ExPagingLoadResult<UIManualMapObject>(clientList, offset, list.size());
    }
}
