/*
 * Pages the attribute-level differences of one pair in the sync tree, found by id in the
 * SyncSession kept in the HTTP session under MERGE. Its static doSort is shared with the
 * rename-detection attribute handler, so both grids accept the same sort field names and order
 * values the same way. Paging and null-tolerant comparison come from MainSyncPairBackendHandler.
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
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.SortInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainSyncPairAttributeBackendHandler extends BackendHandler<UISyncPairAttribute> {

    @Override
    public ExPagingLoadResult<UISyncPairAttribute> pageLoad(int offset, int limit, SortInfo sort, ModelData config)
            throws DispatchException {

        ISession session = WebSecurityUtil.getSession();
        SyncSession comparer  = (SyncSession) session.getAttribute(MainSyncPairBackendHandler.MERGE);
        // "changeId" is the id of a pair in the sync tree; findPairById resolves it against the
        // session's sync result.
        long parentId = (Long) config.get("changeId");
        SyncPair pair = comparer.findPairById(parentId);
        
        // The attribute list from the pair is sorted in place, so the pair's own list object keeps
        // the new order.
        List<SyncAttributePair> list=pair.getAttributes();
        
        doSort(sort, list);
        
        ArrayList<UISyncPairAttribute> clientList = SyncAttributePairEntityConvertor.get()
                .toClientList(MainSyncPairBackendHandler.subList(list, offset, limit), null);
        
        return new ExPagingLoadResult<UISyncPairAttribute>(clientList,offset,list.size());
    }
    
    
    /**
     * Public and static so DetectSyncPairAttributeBackendHandler can sort its attribute lists with
     * the same rules.
     */
    public static void doSort(SortInfo sort, List<SyncAttributePair> filtered) {
        Comparator<SyncAttributePair> comparator=null;
        
        if ("propertyName".equals(sort.getSortField())){
            comparator = new Comparator<SyncAttributePair>() {
                @Override
                public int compare(SyncAttributePair o1, SyncAttributePair o2) {
                    return MainSyncPairBackendHandler.compareTo(o1.getAttributeName(),o2.getAttributeName());
                }
                
            };
        } else if ("source".equals(sort.getSortField())) {
            comparator = new Comparator<SyncAttributePair>() {
                @Override
                public int compare(SyncAttributePair o1, SyncAttributePair o2) {
                    // Values are turned into strings by concatenation, so any value type compares
                    // as text: a null value becomes "null", and 10 sorts before 9 because "1" is
                    // less than "9".
                    return MainSyncPairBackendHandler.compareTo(""+o1.getSourceValue(),""+o2.getSourceValue());
                }
                
            };
        } else if ("target".equals(sort.getSortField())) {
            comparator = new Comparator<SyncAttributePair>() {
                @Override
                public int compare(SyncAttributePair o1, SyncAttributePair o2) {
                    return MainSyncPairBackendHandler.compareTo(""+o1.getTargetValue(),""+o2.getTargetValue());
                }
            };
        }
        // An unknown sort field leaves the comparator null, so Collections.sort uses the elements'
        // natural ordering instead.
        Collections.sort(filtered, (sort.getSortDir() == Style.SortDir.DESC)? Collections.reverseOrder(comparator):comparator);
    }
    
    
}
