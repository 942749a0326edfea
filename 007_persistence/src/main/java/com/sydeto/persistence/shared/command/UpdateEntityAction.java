/*
 * Request to update one entity. Besides the id string, the model and the RpcMap of settings, it
 * carries a second RpcMap of changed properties, and its declared result is Status<T>.
 */
package com.sydeto.persistence.shared.command;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.persistence.shared.Status;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.extjs.gxt.ui.client.data.RpcMap;

public class UpdateEntityAction<T extends UIBaseEntity> implements Action<Status<T>> {

    String id;
    RpcMap config;
    RpcMap changes;
    T model;
    
    UpdateEntityAction(){};
    
    /**
     * The argument order puts changes before config, unlike the field order; both are RpcMap, so
     * swapped arguments still compile.
     */
    public UpdateEntityAction(String id, T model,RpcMap changes,
            RpcMap config) {
        this.id = id;
        this.model = model;
        this.changes = changes;
        this.config = config;
    }
    
    public RpcMap getConfig() {
        return config;
    }

    public RpcMap getChanges() {
        return changes;
    }

    public T getModel() {
        return model;
    }

    public String getId() {
        return id;
    }
}
