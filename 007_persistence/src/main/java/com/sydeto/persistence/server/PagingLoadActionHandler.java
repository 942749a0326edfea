/*
 * Serves PagingLoadAction by finding the callback registered under the action's id. It unpacks the
 * paging config into the arguments of the callback's pageLoad.
 */
package com.sydeto.persistence.server;

import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.persistence.shared.ExPagingLoadResult;
import com.sydeto.persistence.shared.command.PagingLoadAction;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;

public class PagingLoadActionHandler
        extends AbstractPersistenceActionHandler<PagingLoadAction<UIBaseEntity>, ExPagingLoadResult<UIBaseEntity>> {
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    public PagingLoadActionHandler() {
        super((Class) PagingLoadAction.class);
    }
    
    @Override
    public ExPagingLoadResult<UIBaseEntity> execute(PagingLoadAction<UIBaseEntity> action, ExecutionContext context)
        throws DispatchException {
        ServerPersistence.PersistenceCallback<UIBaseEntity> callback=getCallback(action.getId());
        PagingLoadConfig config=action.getLoadConfig();
        // A config with offset 20 and limit 10 arrives as pageLoad(20, 10, sortInfo, config). The
        // config itself is also passed, so the callback can read keys beyond paging and sorting.
        return callback.pageLoad(config.getOffset(),config.getLimit(),config.getSortInfo(),config);
    }
}
