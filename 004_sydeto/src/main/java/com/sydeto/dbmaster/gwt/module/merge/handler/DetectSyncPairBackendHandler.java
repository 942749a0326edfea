/*
 * Pages the list of rename candidates for one sync pair: source objects similar to that pair,
 * found by the SyncSession stored in the HTTP session. The search is costly, so its result is
 * cached in the session as a SyncSimilarInfo under MERGE_DETECT and reused while the pair id,
 * deleted-only flag and similarity threshold stay the same. Each request then sorts the cached
 * list, cuts one page and converts it for the client. The attribute store reads the same cache, so
 * this store must be loaded first.
 */
package com.sydeto.dbmaster.gwt.module.merge.handler;

import com.sydeto.dbmaster.gwt.module.merge.client.model.UIMatchSyncPair;
import com.sydeto.dbmaster.gwt.module.merge.convertor.MatchPairEntityConvertor;
import com.sydeto.dbmaster.gwt.module.merge.model.SyncSimilarInfo;
import com.sydeto.dbmaster.sync.api.MatchPair;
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

public class DetectSyncPairBackendHandler extends BackendHandler<UIMatchSyncPair>{

    @Override
    public ExPagingLoadResult<UIMatchSyncPair> pageLoad(int offset, int limit, SortInfo sort, ModelData config)
            throws DispatchException {
        
        Long   parentId      = (Long)    config.get("changeId");
        // Both flags are unboxed from the config, so the client must always send "deletedOnly" and
        // "similarity".
        boolean searchWithinDeleted = (Boolean)config.get("deletedOnly");
        int    similarity           = (Integer)config.get("similarity");
        
        ISession session = WebSecurityUtil.getSession();
        SyncSession syncSession = (SyncSession) session.getAttribute(MainSyncPairBackendHandler.MERGE);
        
        // With no pair selected, the root of the sync result is used as the context pair.
        if (parentId==null){
            parentId = syncSession.getSyncResult().getId();
        }
        
        SyncSimilarInfo similarInfo = (SyncSimilarInfo) session.getAttribute(MainSyncPairBackendHandler.MERGE_DETECT);
        // The cache is rebuilt only when it is missing or was built for other parameters; a
        // matching request pages the stored list without searching again.
        if (similarInfo==null || !similarInfo.isValid(parentId, searchWithinDeleted, similarity)){
            SyncPair contextPair = syncSession.findPairById(parentId);
            // The threshold arrives as a whole percentage and is passed on as a fraction, e.g. 75
            // becomes 0.75f.
            List<MatchPair> list = syncSession.findSimilarSourceObjects(contextPair, searchWithinDeleted, similarity/100f);
            similarInfo = new SyncSimilarInfo(parentId, searchWithinDeleted, similarity, list);
            session.setAttribute(MainSyncPairBackendHandler.MERGE_DETECT, similarInfo);
        }
        
        // The cached list itself is sorted below, so its order carries over to the next page
        // request until the cache is replaced.
        List<MatchPair> list = similarInfo.getList();
        
        doSort(sort, list);

        ArrayList<UIMatchSyncPair> clientList = MatchPairEntityConvertor.get()
                .toClientList(MainSyncPairBackendHandler.subList(list, offset, limit), null);

        return new ExPagingLoadResult<UIMatchSyncPair>(clientList,offset,list.size());
    }
    
    /**
     * Chooses a comparator by the grid's sort field name and sorts the list in place; descending
     * order is done by reversing the comparator.
     */
    private void doSort(SortInfo sort, List<MatchPair> filtered) {
        Comparator<MatchPair> comparator=null;
        
        if ("type".equals(sort.getSortField())){
            comparator = new Comparator<MatchPair>() {
                @Override
                public int compare(MatchPair o1, MatchPair o2) {
                    return o1.getObjectType().compareTo(o2.getObjectType());
                }
            };
        } else if ("source".equals(sort.getSortField())) {
            comparator = new Comparator<MatchPair>() {
                @Override
                public int compare(MatchPair o1, MatchPair o2) {
                    // Equal source names are ordered by target name, so candidates for the same
                    // source object keep a stable order.
                    int compareResult = MainSyncPairBackendHandler.compareTo(o1.getSourceName(),o2.getSourceName());
                    if (compareResult==0){
                        compareResult = MainSyncPairBackendHandler.compareTo(o1.getTargetName(),o2.getTargetName());
                    }
                    return compareResult;
                }};
        } else if ("target".equals(sort.getSortField())) {
            comparator = new Comparator<MatchPair>() {
                @Override
                public int compare(MatchPair o1, MatchPair o2) {
                    return MainSyncPairBackendHandler.compareTo(o1.getTargetName(),o2.getTargetName());
                }};
        } else if ("similarity".equals(sort.getSortField())) {
            comparator = new Comparator<MatchPair>() {
                @Override
                public int compare(MatchPair o1, MatchPair o2) {
                    // Similarity sorts ascending numerically, e.g. 0.62 before 0.80, with ties
                    // broken by source name.
                    int compareResult = Float.compare(o1.getSimilarity(), o2.getSimilarity());
                    if (compareResult==0){
                        compareResult = MainSyncPairBackendHandler.compareTo(o1.getSourceName(),o2.getSourceName());
                    }
                    return compareResult;
                }};
        }
        // If the sort field matches none of the four names, the comparator stays null, and
        // Collections.sort falls back to the elements' natural ordering; reverseOrder(null) gives
        // the reverse natural order.
        Collections.sort(filtered, (sort.getSortDir() == Style.SortDir.DESC)? Collections.reverseOrder(comparator):comparator);
    }
    
}
