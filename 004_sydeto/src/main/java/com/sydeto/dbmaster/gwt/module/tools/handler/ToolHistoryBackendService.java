/*
 * Serves tool execution history to the grid. pageLoad either loads one record named by the "id"
 * key of the config or runs a sorted, optionally free-text query through ToolService. In both
 * cases it then asks the nested ToolHistorySecurityService which of the loaded records the current
 * user may execute. It hands that answer, together with the load time, to the convertor through
 * setCovertorConfig before returning the records. The not-found path returns an empty slice
 * without touching the convertor config.
 */
package com.sydeto.dbmaster.gwt.module.tools.handler;

import static com.sydeto.persistence.custom.api.StandardField.standard;

import com.sydeto.dbmaster.core.Permission.Role;
import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolHistory;
import com.sydeto.dbmaster.gwt.module.tools.convertor.ToolHistoryConvertor.ConfigEntry;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.AbstractBackendService;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.persistence.custom.api.OrderBy;
import com.sydeto.persistence.custom.api.StandardField.Type;
import com.sydeto.persistence.custom.search.search.node.Expression;
import com.sydeto.persistence.util.SliceList;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.sydeto.service.core.exception.EntityNotFoundApiException;
import com.sydeto.tools.api.ToolService;
import com.sydeto.tools.impl.AbstractToolService;
import com.sydeto.tools.impl.api.ToolHistorySearchParameter;
import com.sydeto.tools.model.ToolHistory;
import com.extjs.gxt.ui.client.Style.SortDir;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.persist.Transactional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

public class ToolHistoryBackendService extends AbstractBackendService<ToolHistory, UIToolHistory, ConfigEntry> {

    /**
     * Works out, for each loaded history record, whether the current user may execute its tool. It
     * uses the security context and entity manager that it inherits from AbstractToolService.
     */
    private static class ToolHistorySecurityService extends AbstractToolService {
        
        /**
         * Returns one Boolean per element of list, in list order. Admins and FULL_CONTROL users
         * get all TRUE without a query; everyone else gets the result of a single native query
         * over all ids.
         */
        public Iterator<Boolean> execPermissionFor(List<ToolHistory> list) {
            if (getContext().isUserAdmin()
                    || getContext().isUserInRole(new Role[]{Role.FULL_CONTROL})) {
                // Sized to the list, so a caller that walks the iterator alongside the list gets
                // exactly one value per record.
                return Collections.nCopies(list.size(), Boolean.TRUE).iterator();
            } else {
                if (list.isEmpty()) {
                    // An empty list would otherwise produce "in ()", which is not valid SQL.
                    return Collections.<Boolean>emptyList().iterator();
                }
                
                List<Long> idList = new ArrayList<Long>(list.size());  
                
                // Builds a leading-comma placeholder list, for three records ",:id0,:id1,:id2",
                // whose first comma substring(1) drops below. idList keeps the ids in list order
                // for the lookup at the end.
                StringBuilder args = new StringBuilder();
                for (ToolHistory th : list) {
                    args.append(",:id");
                    args.append(idList.size());
                    idList.add(th.getId());
                }
                // One row per history id. The result is true when at least one permission row for
                // the same tool and project grants execute, either to the current user or to
                // everyone (null user_id). COALESCE turns "no matching row" into 0, which means
                // false.
                Query query = getEm().createNativeQuery(
                                "SELECT COALESCE(MAX(CASE WHEN (tp.access_execute) THEN 1 ELSE 0 END),0)=1, th.id FROM dbm_tool_history th " +
                                "left join dbm_tool_permission tp on th.tool_id = tp.tool_id and tp.project_id=th.project_id " +
                                "AND (tp.user_id=:userId OR tp.user_id IS NULL) " +
                                "WHERE th.id in (" +
                                args.substring(1) + ")" +
                                "group by th.id");

                // Binds each placeholder to the id at the same index, matching the names built
                // above.
                for (int i=0;i<list.size();i++) {
                    query.setParameter("id"+i, list.get(i).getId());
                }
                query.setParameter("userId", getContext().getCurrentUserId());
                
                @SuppressWarnings("unchecked")
            	List<Object[]> result = query.getResultList();
                // Keyed by history id because the grouped query returns rows in no guaranteed
                // order. When an id appears twice in the list, both positions read the same entry.
                Map<Long,Boolean> id = new HashMap<Long, Boolean>();
                for (Object[] v : result) {
                    id.put(((Number)v[1]).longValue(),(Boolean)v[0]);
                }
                List<Boolean> r = new ArrayList<Boolean>(id.size());
                // Walks idList rather than the map so the answers line up with the input list.
                for (Long l : idList) {
                    r.add(id.get(l));
                }
                return r.iterator();
            }
        }
    }

    @Override
    @Transactional
    public Slice<ToolHistory> pageLoad(int offset, int limit, SortInfo sort, ModelData config) throws DispatchException {
        // A present "id" switches to single-record mode and ignores paging, sort and query.
        Long id = config.get("id");
        if (id!=null) {
            try {
                // The second argument is passed as null.
                ToolHistory toolHistory = getInstance(ToolService.class).findToolHistoryById(id,null);
                List<ToolHistory> list = Collections.singletonList(toolHistory);
                // Checks the single record through the same permission path as a page, so the
                // convertor sees one Boolean for the one record.
                setCovertorConfig(new ConfigEntry(getInstance(ToolHistorySecurityService.class).execPermissionFor(list), new Date()));
                return new SliceList<ToolHistory>(list);
            } catch(EntityNotFoundApiException e) {
                // A missing record becomes an empty page instead of an error, and the convertor
                // config is left unchanged.
                return new SliceList<ToolHistory>(Collections.<ToolHistory>emptyList());
            }
        } else {
            String query = config.get("q");
            ToolHistorySearchParameter params = getInstance(ToolHistorySearchParameter.class);
            OrderBy orderBy = null;
            // Any direction other than DESC, including none, sorts ascending.
            boolean asc = sort.getSortDir()!=SortDir.DESC;
            // Maps the client column name to a search parameter field. An unknown or absent field
            // leaves orderBy null, so no ordering is requested.
            if ("name".equals(sort.getSortField())) {
                orderBy = OrderBy.standardBy(params.getName(), asc);
            } else if ("start".equals(sort.getSortField())) {
                orderBy = OrderBy.standardBy(params.getStart(), asc);
            } else if ("end".equals(sort.getSortField())) {
                orderBy = OrderBy.standardBy(params.getEnd(), asc);
            } else if ("duration".equals(sort.getSortField())) {
                    orderBy = OrderBy.standardBy(params.getDuration(), asc);
            } else if ("started".equals(sort.getSortField())) {
                    orderBy = OrderBy.standardBy(params.getStarted(), asc);
            } else if ("status".equals(sort.getSortField())) {
                    orderBy = OrderBy.standardBy(params.getStatus(), asc);
            } else if ("entity-id".equals(sort.getSortField())) {
                    orderBy = OrderBy.standardBy(params.getId(), asc);
            }
            
            // The "q" text is handed to QueryRequest, which exposes it as a query expression
            // below.
            QueryRequest request = new QueryRequest(offset, limit, orderBy, query);
            
            // extend any to standard opensearch
            if (request.getQueryExpression() instanceof Expression && ((Expression)request.getQueryExpression()).isFreeTextSearch()!=null) {
                request.setQueryExpression(
                     ((Expression) request.getQueryExpression().as(Expression.class))
                        .extendCustomAnyWithStandard(false,
                                                     standard(params.getName(), Type.TEXT),
                                                     standard(params.getStart(), Type.DATE),
                                                     standard(params.getEnd(), Type.DATE),
                                                     standard(params.getDuration(), Type.LONG),
                                                     standard(params.getStarted(), Type.DATE),
                                                     standard(params.getStatus(), Type.TEXT),
                                                     standard(params.getId(), Type.LONG),
                                                     standard(params.getToolId(), Type.TEXT)));
            }
            
            // The returned slice is passed below as the list to check, so the permission values
            // follow its element order.
            Slice<ToolHistory> historySlice =  getInstance(ToolService.class).getToolHistorySlice(request);

            Date currentDate = new Date();
            // Sets the convertor config after the query, so the permissions and the timestamp
            // describe exactly the records being returned.
            setCovertorConfig(new ConfigEntry(getInstance(ToolHistorySecurityService.class).execPermissionFor(historySlice), currentDate));
            
            return historySlice;
        }
    }
}
