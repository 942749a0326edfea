/*
 * Serves CreateEntityAction by finding the callback registered under the action's id. It returns
 * the Status from that callback's onCreate, passing the action's config and model straight
 * through.
 */
package com.sydeto.persistence.server;

import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.persistence.shared.Status;
import com.sydeto.persistence.shared.command.CreateEntityAction;
import com.sydeto.persistence.shared.entity.UIBaseEntity;

public class CreateEntityActionHandler
        extends AbstractPersistenceActionHandler<CreateEntityAction<UIBaseEntity>, Status<UIBaseEntity>> {
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    public CreateEntityActionHandler() {
        // The raw cast lets the generic action type be passed as a Class, since a parameterized
        // class literal cannot be written.
        super((Class) CreateEntityAction.class);
    }
    
    @Override
    public Status<UIBaseEntity> execute(CreateEntityAction<UIBaseEntity> action, ExecutionContext context)
            throws DispatchException {
        ServerPersistence.PersistenceCallback<UIBaseEntity> callback=getCallback(action.getId());
        return callback.onCreate(action.getConfig(), action.getModel());
    }
}
