/*
 * Request to create one entity. It carries the id string, the new model and an RpcMap of settings,
 * and declares Status<T> as the result type the dispatcher returns.
 */
package com.sydeto.persistence.shared.command;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.persistence.shared.Status;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.extjs.gxt.ui.client.data.RpcMap;

public class CreateEntityAction<T extends UIBaseEntity> implements Action<Status<T>> {

    String id;
    RpcMap config;
    T model;
    
    /**
     * Leaves all three fields null.
     */
    CreateEntityAction(){};
    
    public CreateEntityAction(String id, T model,RpcMap config) {
        this.id = id;
        this.model = model;
        this.config = config;
    }
    
    public RpcMap getConfig() {
        return config;
    }

    public T getModel() {
        return model;
    }

    public String getId() {
        return id;
    }
}
