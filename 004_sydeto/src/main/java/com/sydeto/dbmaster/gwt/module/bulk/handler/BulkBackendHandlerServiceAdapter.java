/*
 * Keeps a per-session snapshot of a list's full result plus a set of selected ids, so a paged grid
 * can select rows across pages and then run one operation on all of them. onPageLoad switches on
 * the config's "bulk" value: snapshot-take loads everything and selects it all, snapshot pages
 * from the stored list, and release drops it. select and selectAll edit the selection, and
 * bulkOperation runs the operation on the selected entities and then removes the snapshot. A
 * session holds one snapshot under one key, tagged with its entity class, and each lookup fails
 * unless snapshot-take for that class came first.
 */
package com.sydeto.dbmaster.gwt.module.bulk.handler;

import com.sydeto.dbmaster.gwt.wire.dispatch.store.BackendHandlerServiceAdapter;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.BackendService;
import com.sydeto.gwt.convertor.ListEntityConvertor;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.gwt.service.impl.session.ISession;
import com.sydeto.persistence.BaseEntity;
import com.sydeto.persistence.shared.ExPagingLoadResult;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.sydeto.service.core.Slice;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BulkBackendHandlerServiceAdapter<S extends BaseEntity, C extends UIBaseEntity, M> extends BackendHandlerServiceAdapter<S, C, M> {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Session attribute name shared by every subclass, so taking a snapshot for one entity class
     * replaces another class's snapshot.
     */
    private static final String BULK_SNAPSHOT_KEY ="bulk";
    public static final String BULK_OPERATION="bulk";
    /**
     * Keys of the extra map on each snapshot page: "selected" holds the selection size across all
     * pages, and "ids" holds the selected ids within the returned page only.
     */
    public static final String PARAM_SHARED_COUNT="selected";
    public static final String PARAM_SHARED_IDS="ids";
    /**
     * Values of the config's "bulk" entry that onPageLoad accepts; any other non-null value throws
     * IllegalArgumentException.
     */
    public static final String SNAPSHOT_TAKE="snapshot-take";
    public static final String SNAPSHOT="snapshot";
    public static final String RELEASE_SNAPSHOT="release";
    
    /**
     * Class tag stored in each snapshot and compared by identity on every lookup.
     */
    private final Class<S> serverEntityClazz;
    
    /**
     * Selection is kept as ids and resolved against the snapshot list only when needed; every
     * caller in this file locks the instance before touching either collection.
     */
    private static final class BulkSnapshot<S extends BaseEntity> {
        private final Set<Long> selected = new HashSet<>();
        private final List<S> snapshot;
        private final Class<S> clazz;
        
        public BulkSnapshot(List<S> snapshot,Class<S> clazz) {
            this.snapshot = snapshot;
            this.clazz = clazz;
        }

        public List<S> getSnapshot() {
            return snapshot;
        }
        
        public Class<S> getClazz() {
            return clazz;
        }

        public Set<Long> getSelectedIdSet() {
            return selected;
        }

        /**
         * Keeps snapshot order and skips selected ids that have no entity in the snapshot. For
         * example, snapshot ids [5,7,9] with selection {9,5,42} give [5,9].
         */
        public List<S> getSelectedList() {
            List<S> result = new ArrayList<>(selected.size());
            for (S s: snapshot) {
                if (selected.contains(s.getId())) {
                    result.add(s);
                }
            }
            return result;
        }
    }
    
    /**
     * The service class is bounded to AbstractBulkBackendService, which the casts to
     * BulkBackendService in both bulkOperation methods rely on.
     */
    protected BulkBackendHandlerServiceAdapter(ListEntityConvertor<C, S, M> convertor,
            Class<? extends AbstractBulkBackendService<S, C, M>> service,
            Class<S> serverEntityClass) {
        super(convertor, service);
        this.serverEntityClazz = serverEntityClass;
    }

    @Override
    final protected ExPagingLoadResult<C> onPageLoad(int offset, int limit, SortInfo sort,
            ModelData config, BackendService<S, C, M> service) throws DispatchException {
        
        // A non-String value under this key throws ClassCastException.
        String bulk = (String)config.get(BULK_OPERATION);
        if (bulk==null) {
            return super.onPageLoad(offset, limit, sort, config, service);
        } else {
            ISession session = getSession();
            if (SNAPSHOT_TAKE.equals(bulk)) {
                // The full list is loaded once, and later pages of this snapshot are cut from it,
                // so rows added or changed afterwards don't show until a new snapshot is taken.
                List<S> allserverList = service.listLoad(sort, config);
                logger.info("Snapshot {} created {}",serverEntityClazz.getCanonicalName(),allserverList.size());
                BulkSnapshot<S> bulkSnapshot = new BulkSnapshot<S>(allserverList,serverEntityClazz);
                // Replaces any snapshot already in the session, whatever its class.
                session.setAttribute(BULK_SNAPSHOT_KEY, bulkSnapshot);
                // true makes a fresh snapshot start fully selected.
                return returnPage(service, offset, limit, bulkSnapshot, true);
            } else if (SNAPSHOT.equals(bulk)) {
                // Throws IllegalArgumentException unless snapshot-take for this class ran first in
                // this session.
                BulkSnapshot<S> bulkSnapshot = activeSnapshot(session, serverEntityClazz);
                return returnPage(service, offset, limit, bulkSnapshot, false);
            } else if (RELEASE_SNAPSHOT.equals(bulk)) {
                // Drops the snapshot only if it belongs to this class, then answers as an ordinary
                // page load.
                cleanupSnaphot();
                return super.onPageLoad(offset, limit, sort, config, service);
            } else {
                throw new IllegalArgumentException("Unknown bulk type");
            }
        }
    }
    
    /**
     * Cuts the requested window from the snapshot, converts it to client objects and reports which
     * of its rows are selected. For example, with selection {3,22,25} and a page holding ids 20 to
     * 29, ids is [22,25] and selected is 3.
     */
    private ExPagingLoadResult<C> returnPage(BackendService<S, C, M> service, int offset, int limit, BulkSnapshot<S> bulkSnapshot, boolean selectAll) {
        // Holding the lock across both reads keeps a concurrent select from changing the set
        // between building ids and counting selected.
        synchronized(bulkSnapshot) {
            Slice<S> serverList = Slice.copyOf(bulkSnapshot.getSnapshot(), offset, offset+limit);
            Set<Long> selectedIdSet = bulkSnapshot.getSelectedIdSet();
            ArrayList<C> clientList = toClientList(service,serverList);
            ArrayList<Long> selectedIdSlice = new ArrayList<Long>(clientList.size());
            // Fills the set from the whole snapshot, not just this page, so rows on other pages
            // become selected too; every id on this page is then reported selected.
            if (selectAll) {
                for (S c: bulkSnapshot.getSnapshot()) {
                    selectedIdSet.add(c.getId());
                }
                for (C c: clientList) {
                    selectedIdSlice.add(c.getId());
                }
            } else {
                for (C c: clientList) {
                    if (selectedIdSet.contains(c.getId())) {
                        selectedIdSlice.add(c.getId());
                    }
                }
            }
            // Selection state is handed to the result as its extra map alongside the rows.
            RpcMap shared = new RpcMap();
            shared.put(PARAM_SHARED_IDS, selectedIdSlice);
            shared.put(PARAM_SHARED_COUNT, selectedIdSet.size());
            return new ExPagingLoadResult<C>(clientList, serverList.getOffset(), serverList.getTotalSize(),shared);
        }
    }
    
    /**
     * Adds or removes the given ids and returns the new selection size. Ids are not checked
     * against the snapshot, so an unknown id counts toward the size but never appears in
     * getSelectedList. Duplicates don't grow the set: selection {1,2} with [2,3] selected gives 3.
     */
    final public int select(long[] ids,boolean selected) {
        ISession session = getSession();
        BulkSnapshot<S> bulkSnapshot = activeSnapshot(session, serverEntityClazz);
        synchronized(bulkSnapshot) {
            Set<Long> selectedIdSet = bulkSnapshot.getSelectedIdSet();
            if (selected) {
                for(long id: ids) {
                    selectedIdSet.add(id);
                }
            } else {
                for(long id: ids) {
                    selectedIdSet.remove(id);
                }
            }
            return selectedIdSet.size();
        }
    }
    
    /**
     * The set is a final field of the snapshot, so fetching it before locking still yields the set
     * that the locked blocks change.
     */
    final public int selectAll(boolean selected) {
        ISession session = getSession();
        BulkSnapshot<S> bulkSnapshot = activeSnapshot(session, serverEntityClazz);
        Set<Long> selectedIdSet = bulkSnapshot.getSelectedIdSet();
        if (selected) {
            synchronized(bulkSnapshot) {
                for (S s: bulkSnapshot.getSnapshot()) {
                    selectedIdSet.add(s.getId());
                }
                return selectedIdSet.size();
            }
        } else {
            synchronized(bulkSnapshot) {
                selectedIdSet.clear();
            }
            // Clearing always leaves zero, so no second read is needed.
            return 0;
        }
    }
    
    /**
     * Copies the selected entities under the lock, then runs the operation outside it so selection
     * calls aren't blocked meanwhile.
     */
    @SuppressWarnings("unchecked")
    final public String bulkOperation(String operationId, Map<String,Object> config) {
        ISession session = getSession();
        BulkSnapshot<S> bulkSnapshot = activeSnapshot(session, serverEntityClazz);
        BulkBackendService<S, C, M> bulkBackendService = 
                                            (BulkBackendService<S, C, M>)newBackendService();
        // The finally removes the snapshot whether the operation returns or throws, so further
        // bulk work needs a new snapshot; if activeSnapshot throws, nothing is removed.
        try {
            List<S> selected;
            synchronized(bulkSnapshot) {
                selected = bulkSnapshot.getSelectedList();
            }
            logger.info("Bulk operation {} for  {} loaded {}",operationId,bulkSnapshot.getClazz().getCanonicalName(),selected.size());
            return bulkBackendService.bulkOperation(operationId,config,selected);
        } finally {
            // delete context
            session.removeAttribute(BULK_SNAPSHOT_KEY);
        }
    }

    /**
     * Single-entity path: it needs no snapshot and leaves any existing snapshot in the session.
     */
    final public String bulkOperation(String operationId,Map<String,Object> config,long modelId) {
        logger.info("Bulk operation {} for {}",operationId,modelId);
        BulkBackendService<S, C, M> bulkBackendService = (BulkBackendService<S, C, M>)newBackendService();
        return bulkBackendService.bulkOperation(operationId,config,modelId);
    }

    /**
     * Returns false when the session has no snapshot or holds one of another class, which is then
     * left in place.
     */
    final public boolean cleanupSnaphot() {
        return cleanupSnaphot(serverEntityClazz);
    }

    private static ISession getSession() {
        return WebSecurityUtil.getSession();
    }
    
    /**
     * Static form that needs only the entity class, not an adapter instance.
     */
    public static final <S extends BaseEntity> boolean cleanupSnaphot(Class<S> serverEntityClazz) {
        ISession session = getSession();
        @SuppressWarnings("unchecked")
        BulkSnapshot<S> bulkSnapshot = (BulkSnapshot<S>)session.getAttribute(BULK_SNAPSHOT_KEY);
        if (bulkSnapshot!=null && bulkSnapshot.getClazz()==serverEntityClazz) {
            session.removeAttribute(BULK_SNAPSHOT_KEY);
            return true;
        }
        return false;
    }
    
    /**
     * The snapshot and its selection stay in the session afterwards.
     */
    public static final <S extends BaseEntity> List<S> getSelectedItems(Class<S> serverEntityClazz) {
        BulkSnapshot<S> bulkSnapshot = activeSnapshot(getSession(), serverEntityClazz);
        synchronized(bulkSnapshot) {
            return bulkSnapshot.getSelectedList();
        }
    }
    
    /**
     * Unlike getSelectedItems, removes the snapshot after copying the list; the removal happens
     * outside the lock.
     */
    public static final <S extends BaseEntity> List<S> getSelectedItemsAndCleanup(Class<S> serverEntityClazz) {
        ISession session = getSession();
        BulkSnapshot<S> bulkSnapshot = activeSnapshot(session, serverEntityClazz);
        List<S> selectedList;
        synchronized(bulkSnapshot) {
            selectedList = bulkSnapshot.getSelectedList();
        }
        session.removeAttribute(BULK_SNAPSHOT_KEY);
        return selectedList;
    }

    /**
     * The session's snapshot; throws when there is none or it belongs to another class.
     */
    @SuppressWarnings("unchecked")
    private static <S extends BaseEntity> BulkSnapshot<S> activeSnapshot(ISession session, Class<S> serverEntityClazz) {
        // Identity comparison: a snapshot taken for a subclass or superclass does not match.
        BulkSnapshot<S> bulkSnapshot = (BulkSnapshot<S>)session.getAttribute(BULK_SNAPSHOT_KEY);
        if (bulkSnapshot==null || bulkSnapshot.getClazz()!=serverEntityClazz) {
            throw new IllegalArgumentException("Snapshot is not active");
        }
        return bulkSnapshot;
    }
}
