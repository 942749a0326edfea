/*
 * Pages through data-source sync sessions for the history store and reports which object name the
 * query targeted. pageLoad turns the grid's sort and query into a QueryRequest and asks
 * ModelSyncSessionService for a slice. It converts the slice with DataSourceSyncHistoryConvertor
 * and returns it with the total size and a shared map. findFirst walks the parsed query tree to
 * pull out the ObjectName term.
 */
package com.sydeto.dbmaster.gwt.module.database.handler;

import com.sydeto.dbmaster.database.api.ModelSyncSessionService;
import com.sydeto.dbmaster.gwt.module.database.client.history.model.UIDataSourceSyncHistory;
import com.sydeto.dbmaster.gwt.module.database.convertor.DataSourceSyncHistoryConvertor;
import com.sydeto.dbmaster.model.SyncSessionDataSource;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.persistence.custom.api.OrderBy;
import com.sydeto.persistence.custom.search.search.node.Expression;
import com.sydeto.persistence.custom.search.search.node.ExpressionLogical;
import com.sydeto.persistence.custom.search.search.node.ExpressionTerminal;
import com.sydeto.persistence.custom.search.search.node.KeyCustom;
import com.sydeto.persistence.server.handler.BackendHandler;
import com.sydeto.persistence.shared.ExPagingLoadResult;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.ArrayList;

public class DataSourceSyncHistoryBackendHandler extends BackendHandler<UIDataSourceSyncHistory> {

    @Inject
    Provider<ModelSyncSessionService> serviceProvider;
    
    /**
     * Depth-first search, left branch before right, for the first terminal whose strict key equals
     * name; it returns null when none matches. If the left side holds another term and the right
     * side holds ObjectName, the left search gives null and the right search returns the
     * ObjectName term.
     */
    private ExpressionTerminal findFirst(Expression e, String name) {
        ExpressionTerminal it = e.isTerminal();
        if (it != null) {
            if ( name.equals(((KeyCustom) it.getKey()).getStrictKey()) ) {
                return it;
            }
        } else {
            ExpressionLogical logical = e.isLogical();
            it = findFirst(logical.getLeft(), name);            
            if (it != null) { return it; }
            it = findFirst(logical.getRight(),name);
            if (it != null) { return it; }
        }
        return null;
    }

    public ExPagingLoadResult<UIDataSourceSyncHistory> pageLoad(int offset, int limit, SortInfo sort, ModelData config) throws DispatchException {
            ModelSyncSessionService service = serviceProvider.get();

            // With no sort field there is no ordering. Any direction other than DESC, including
            // NONE, sorts ascending.
            OrderBy standardBy = 
                    sort.getSortField() == null ? null : OrderBy.standardBy(sort.getSortField(), sort.getSortDir() != Style.SortDir.DESC);

            String query = config.get("query");

            QueryRequest request = new QueryRequest(offset,limit,  standardBy,query);
            String objectName = null; 
            // An ObjectName term in the query takes priority. Otherwise the text of a free-text
            // query is used, and with no query the name stays null.
            if (request.getQueryExpression() != null) {
                Expression exp = (Expression) request.getQueryExpression();
                ExpressionTerminal result = findFirst(exp,"ObjectName");
                if (result != null) {
                    objectName = result.getValue().getValue().getText(); // as string
                } else {
                    if (exp.isFreeTextSearch()!=null) {
                        objectName = exp.isFreeTextSearch().getValue().getValue().getText();
                    }
                }
            }
            // The whole request goes to the service; objectName is only echoed back to the client
            // under "object-name".
            Slice<SyncSessionDataSource> sessionsSlice = service.getSessionsSlice(request,false);
            
            ArrayList<UIDataSourceSyncHistory> clientList = DataSourceSyncHistoryConvertor.INSTANCE.toClientList(sessionsSlice, null);
            RpcMap shared = new RpcMap();
            shared.put("object-name", objectName);
            return new ExPagingLoadResult<UIDataSourceSyncHistory>(clientList,offset,sessionsSlice.getTotalSize(),shared);
    }


}
