/*
 * Serves UpdateEntityAction by finding the callback registered under the action's id. It returns
 * the Status from that callback's onUpdate, along with the action's config, model and changed
 * values.
 */
package com.sydeto.persistence.server;

import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.persistence.shared.Status;
import com.sydeto.persistence.shared.command.UpdateEntityAction;
import com.sydeto.persistence.shared.entity.UIBaseEntity;

import java.util.Collections;

public class UpdateEntityActionHandler
    extends AbstractPersistenceActionHandler<UpdateEntityAction<UIBaseEntity>, Status<UIBaseEntity>> {

    @SuppressWarnings({"unchecked", "rawtypes"})
    public UpdateEntityActionHandler() {
        super((Class) UpdateEntityAction.class);
    }
    
    @Override
    public Status<UIBaseEntity> execute(UpdateEntityAction<UIBaseEntity> action, ExecutionContext context)
            throws DispatchException {
        ServerPersistence.PersistenceCallback<UIBaseEntity> callback=getCallback(action.getId());
        // When the action carries no changes object, an empty immutable map is passed instead.
        // Otherwise the changes object's transient map supplies the changed properties.
        return callback.onUpdate(action.getConfig(), action.getModel(),
                action.getChanges()!=null?action.getChanges().getTransientMap():Collections.<String,Object>emptyMap());
    }
}
