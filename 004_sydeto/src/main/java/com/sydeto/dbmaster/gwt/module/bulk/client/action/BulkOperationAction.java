/*
 * Requests one named operation through the callback registered under id, and returns its text
 * result. When modelId is set, the handler runs the operation on that single entity. Otherwise it
 * runs on the entities selected in the session snapshot. A null config reaches the operation as an
 * empty map.
 */
package com.sydeto.dbmaster.gwt.module.bulk.client.action;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.StringResult;
import com.extjs.gxt.ui.client.data.RpcMap;

public class BulkOperationAction implements Action<StringResult>{
    private String id;
    private String operation;
    private RpcMap config;
    /**
     * Null chooses the snapshot-selection path; any value chooses the single-entity path and
     * leaves the snapshot alone.
     */
    private Long modelId;

    BulkOperationAction() {
        // RPC ctor
    }

    public BulkOperationAction(String id, Long modelId, String operation, RpcMap config) {
        this.id = id;
        this.operation = operation;
        this.config = config;
        this.modelId = modelId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public RpcMap getConfig() {
        return config;
    }

    public void setConfig(RpcMap config) {
        this.config = config;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

}
