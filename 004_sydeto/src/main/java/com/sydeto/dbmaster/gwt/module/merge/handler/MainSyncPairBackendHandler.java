/*
 * Pages the rows of the main sync tree for the merge grid. From the SyncSession in the HTTP
 * session, the handler walks down to the node named by the client's id path. It then keeps only
 * the children that match an optional wildcard query, sorts them by the chosen column and returns
 * one page. Each query is remembered per node id in a session map, which the converter receives
 * with the page. The static compareTo and subList helpers are also used by the detection and
 * attribute handlers, so changes to them affect every grid.
 */
package com.sydeto.dbmaster.gwt.module.merge.handler;

import com.sydeto.dbmaster.gwt.module.merge.client.model.UISyncPair;
import com.sydeto.dbmaster.gwt.module.merge.convertor.SyncPairEntityConvertor;
import com.sydeto.dbmaster.sync.api.SyncPair;
import com.sydeto.dbmaster.sync.api.SyncSession;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.gwt.dispatch.shared.ServiceException;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.gwt.service.impl.session.ISession;
import com.sydeto.gwt.suggestion.server.SuggestionHighlighter;
import com.sydeto.persistence.server.handler.BackendHandler;
import com.sydeto.persistence.shared.ExPagingLoadResult;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.SortInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class MainSyncPairBackendHandler extends BackendHandler<UISyncPair> {
    
    /**
     * Session attribute keys shared by the sync handlers: MERGE holds the SyncSession,
     * MERGE_DETECT the cached rename-detection result, and MERGE_QUERY the per-node query map.
     */
    public static final String MERGE = "merge";
    public static final String MERGE_PREVIEW = "merge-preview";
    public static final String MERGE_DETECT = "merge-detect";
    public static final String MERGE_QUERY = "merge-query";
    
    @SuppressWarnings("unchecked")
    @Override
    public ExPagingLoadResult<UISyncPair> pageLoad(int offset, int limit, SortInfo sort, ModelData config)
            throws DispatchException {

        ISession session = WebSecurityUtil.getSession();
        SyncSession syncSession  = (SyncSession) session.getAttribute(MERGE);
        
        // The query map is created on first use, before the session check, and lives for the rest
        // of the HTTP session, keyed by node id.
        Map<Long,String> queryMap=(Map<Long, String>) session.getAttribute(MERGE_QUERY);
        if (queryMap==null){
            queryMap = new HashMap<Long, String>();
            session.setAttribute(MERGE_QUERY, queryMap);
        }
        
        // Without a SyncSession there is nothing to page, so the request fails with a
        // ServiceException.
        if (syncSession==null){
            throw new ServiceException("Synchronization session is not found");
        }
        
        SyncPair pair = syncSession.getSyncResult();
        
        boolean showParentItem = (Boolean)config.get("parent");
        // "into" is the path of ids from the top of the tree down to the node whose children are
        // wanted; an empty path means the top level.
        Long[] pairId = (Long[])config.get("into");
        String query = (String)config.get("query");
        List<SyncPair> list;
        if (pairId.length==0){
            if (showParentItem){
                list = Collections.singletonList(pair);
            } else {
                list = pair.getChildren();
            }
        } else {
            // When "parent" is set, the first id is the root itself and is skipped. E.g. into =
            // [1, 7, 12] with parent true steps from the root to child 7, then to its child 12,
            // and returns 12's children.
            for(int i=showParentItem?1:0;i<pairId.length;i++){
                pair = pair.findChildById(pairId[i]);
            }
            list = pair.getChildren();
            // The query is stored only when a node is expanded through a path, under that node's
            // id, so each expanded node keeps the query it was filtered with.
            queryMap.put(pair.getId(),query);
        }
        
        List<SyncPair> filtered;
        if ( query!=null && !query.isEmpty() ){
            filtered = new ArrayList<SyncPair>(list.size());
            // a query without wildcards matches as a substring
            Pattern pattern = Pattern.compile(
                    SuggestionHighlighter.wildcardToRegex((query.indexOf('?')<0&&query.indexOf('*')<0)?"*"+query+"*":query)
                    ,Pattern.CASE_INSENSITIVE);
            for(SyncPair p: list){
                // A row matches if any one of source name, target name, object type or change type
                // name matches in full, ignoring case; e.g. "emp" becomes "*emp*" and matches
                // "EMPLOYEE".
                if( matches(pattern, p.getSourceName()) || 
                    matches(pattern, p.getTargetName()) || 
                    matches(pattern, p.getObjectType()) || 
                    matches(pattern, p.getChangeType().name()))
                {
                    filtered.add(p);
                }
            };
        } else {
            // With no query the unfiltered list is used directly, so the sort below reorders the
            // node's own children list.
            filtered = list;
        }
        
        doSort(sort, filtered);
                
        // The query map goes to the converter along with the page, so it has the remembered query
        // for each node.
        ArrayList<UISyncPair> clientList = SyncPairEntityConvertor.get()
                .toClientList(subList(filtered, offset, limit), queryMap);
        
        return new ExPagingLoadResult<UISyncPair>(clientList, offset, filtered.size());
    }
    
    /**
     * Chooses a comparator by sort field, with ties broken by further fields so the order is
     * repeatable across page requests. The index comparator is already reversed once for
     * descending order, before the shared reversal at the end.
     */
    private void doSort(SortInfo sort, List<SyncPair> filtered) {
        Comparator<SyncPair> comparator = null;
        if ("type".equals(sort.getSortField())) {
            comparator = new Comparator<SyncPair>() {
                @Override
                public int compare(SyncPair o1, SyncPair o2) {
                    int compareResult = compareTo(o1.getObjectType(), o2.getObjectType());
                    if (compareResult==0){
                        // A pair that has no source index falls back to its target index, so pairs
                        // present on only one side still get a position in the same index
                        // sequence.
                        Integer i1 = (o1.getSourceIndex()!=null)?o1.getSourceIndex():o1.getTargetIndex();
                        Integer i2 = (o2.getSourceIndex()!=null)?o2.getSourceIndex():o2.getTargetIndex();
                        compareResult = compareTo(i1,i2);
                        if (compareResult==0){
                            compareResult = compareTo(o1.getSourceIndex(), o2.getSourceIndex());
                            if (compareResult==0){
                                compareResult = o1.getChangeType().compareTo(o2.getChangeType());
                                if (compareResult==0){
                                    compareResult = compareTo(o1.getSourceName(),o2.getSourceName());
                                }
                            }
                        }
                    }
                    return compareResult;
                }
            };
        } else if ("changeType".equals(sort.getSortField())){
            comparator = new Comparator<SyncPair>() {
                @Override
                public int compare(SyncPair o1, SyncPair o2) {
                    int compareResult = o1.getChangeType().compareTo(o2.getChangeType());
                    if (compareResult==0 ){
                        compareResult = compareTo(o1.getObjectType(),o2.getObjectType());
                        if (compareResult==0){
                            compareResult = compareTo(o1.getSourceName(),o2.getSourceName());
                        }
                    }
                    return compareResult;
                }};
        } else if ("index".equals(sort.getSortField())){
            comparator = new Comparator<SyncPair>() {
                // Set to true for descending order, making the source index the main key; in
                // ascending order the target index leads.
                boolean source = (sort.getSortDir() == Style.SortDir.DESC);
                
                // Ordered pairs come first (0), then changed pairs (1), then unchanged EQUALS
                // pairs (2).
                private int getGroup(SyncPair pair){
                    if (pair.isOrdered()){
                        return 0;
                    } else if (pair.getChangeType()==SyncPair.ChangeType.EQUALS){
                        return 2;
                    } else {
                        return 1;
                    }
                }
                
                @Override
                public int compare(SyncPair o1, SyncPair o2) {
                    
                    int g1 = getGroup(o1);
                    int g2 = getGroup(o2);
                    int compareResult = g1-g2;
                    
                    if (compareResult==0){
                        if (g1==0){
                            compareResult = compareTo(o1.getObjectType(), o2.getObjectType());
                            if (compareResult==0){
                                if (source){
                                    compareResult = compareTo(o1.getSourceIndex(), o2.getSourceIndex());
                                    if (compareResult==0){
                                        compareResult = compareTo(o1.getTargetIndex(), o2.getTargetIndex());
                                    }
                                } else {
                                    compareResult = compareTo(o1.getTargetIndex(), o2.getTargetIndex());
                                    if (compareResult==0){
                                        compareResult = compareTo(o1.getSourceIndex(), o2.getSourceIndex());
                                    }
                                }
                            }
                        } else {
                            compareResult = compareTo(o1.getObjectType(), o2.getObjectType());
                            if (compareResult==0 ){
                                compareResult = o1.getChangeType().compareTo(o2.getChangeType());
                                if (compareResult==0){
                                    // Within the same type and change type, NEW pairs sort by
                                    // target name and DELETED pairs by source name; other change
                                    // types stay tied.
                                    if (o1.getChangeType()==SyncPair.ChangeType.NEW){
                                        compareResult = o1.getTargetName().compareTo(o2.getTargetName());
                                    } else if (o1.getChangeType()==SyncPair.ChangeType.DELETED){
                                        compareResult = o1.getSourceName().compareTo(o2.getSourceName());
                                    }
                                }
                            }
                        }
                    }
                    return compareResult;
                }
                
            };
            // This reversal and the one at the end cancel out, so for the index column the
            // direction only switches between target-index and source-index ordering, while groups
            // always stay in order 0, 1, 2.
            if (sort.getSortDir() == Style.SortDir.DESC){
                comparator = Collections.reverseOrder(comparator);
            }
        } else if ("source".equals(sort.getSortField())) {
            comparator = new Comparator<SyncPair>() {
                @Override
                public int compare(SyncPair o1, SyncPair o2) {
                    int compareResult = compareTo(o1.getSourceName(),o2.getSourceName());
                    if (compareResult == 0){
                        return compareTo(o1.getTargetName(),o2.getTargetName());
                    } else {
                        return compareResult;
                    }
                }};
        } else if ("target".equals(sort.getSortField())) {
            comparator = new Comparator<SyncPair>() {
                @Override
                public int compare(SyncPair o1, SyncPair o2) {
                    int compareResult = compareTo(o1.getTargetName(),o2.getTargetName());
                    if (compareResult == 0){
                        return compareTo(o1.getSourceName(),o2.getSourceName());
                    } else {
                        return compareResult;
                    }
                }};
        }
        // An unknown sort field leaves the comparator null, so Collections.sort falls back to
        // natural ordering.
        Collections.sort(filtered, (sort.getSortDir() == Style.SortDir.DESC)? Collections.reverseOrder(comparator):comparator);
    }
    
    
    /**
     * Null-tolerant comparison that places nulls after every value in ascending order:
     * compareTo(null, "a") returns 1. Under a reversed comparator, nulls come first.
     */
    public static <T extends Comparable<T>> int compareTo(T o1, T o2)
    {
        if (o1 == null && o2 == null) {
            return 0;
        }
        if (o1 == null) {
            return 1;
        }
        if (o2 == null) {
            return -1;
        }
        return o1.compareTo(o2);
    }
    
    /**
     * Returns a view backed by the list, with the end clamped to the list size: size 25, offset
     * 20, limit 10 gives elements 20 to 24. An offset beyond the size makes List.subList throw
     * IndexOutOfBoundsException.
     */
    public static <T> List<T> subList(List<T> list, int offset, int limit) {
        return list.subList(offset, Math.min(offset + limit, list.size()));
    }
    
    /**
     * A null field never matches. The pattern must match the whole string, which is why a query
     * without wildcards is wrapped in asterisks.
     */
    private static boolean matches(Pattern pattern, String string){
        return (string==null) ? false : pattern.matcher(string).matches();
    }

}
