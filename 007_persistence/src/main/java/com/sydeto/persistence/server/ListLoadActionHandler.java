/*
 * Serves ListLoadAction by finding the callback registered under the action's id and returning the
 * result of its listLoad.
 */
package com.sydeto.persistence.server;

import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.persistence.shared.ExListLoadResult;
import com.sydeto.persistence.shared.command.ListLoadAction;
import com.sydeto.persistence.shared.entity.UIBaseEntity;

public class ListLoadActionHandler
                extends AbstractPersistenceActionHandler<ListLoadAction<UIBaseEntity>,ExListLoadResult<UIBaseEntity>> {
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ListLoadActionHandler() {
        super((Class) ListLoadAction.class);
    }
    
    @Override
    public ExListLoadResult<UIBaseEntity> execute(ListLoadAction<UIBaseEntity> action, ExecutionContext context) throws DispatchException {
        ServerPersistence.PersistenceCallback<UIBaseEntity> callback=getCallback(action.getId());
        // The sort info is pulled out of the load config and passed on its own, while the whole
        // config still goes along as the ModelData argument, so the callback can read any other
        // keys it carries.
        return callback.listLoad(action.getLoadConfig().getSortInfo(), action.getLoadConfig());
    }
}
