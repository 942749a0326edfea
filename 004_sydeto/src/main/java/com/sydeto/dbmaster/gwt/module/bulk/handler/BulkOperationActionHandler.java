/*
 * Runs a requested operation on the adapter registered under the action's id, either for one model
 * id or for the session's selected rows, and wraps the returned text in a StringResult. An
 * exception raised inside the try is logged with the action id and rethrown as
 * BulkOperationException that keeps only the message.
 */
package com.sydeto.dbmaster.gwt.module.bulk.handler;

import com.sydeto.dbmaster.gwt.module.bulk.client.action.BulkOperationAction;
import com.sydeto.dbmaster.gwt.module.bulk.client.model.BulkOperationException;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.gwt.dispatch.shared.StringResult;
import com.sydeto.persistence.server.AbstractPersistenceActionHandler;
import com.extjs.gxt.ui.client.data.RpcMap;

import java.util.Collections;
import java.util.Map;

public class BulkOperationActionHandler extends AbstractPersistenceActionHandler<BulkOperationAction, StringResult> {
    
    public BulkOperationActionHandler(){
        super(BulkOperationAction.class);
    }

    @Override
    public StringResult execute(BulkOperationAction action, ExecutionContext context) throws DispatchException {
        // The cast sits outside the try, so a callback of the wrong type escapes as
        // ClassCastException rather than BulkOperationException.
        BulkBackendHandlerServiceAdapter<?, ?, ?> callback = (BulkBackendHandlerServiceAdapter<?, ?, ?>)getCallback(action.getId());
        RpcMap rpcConfig = action.getConfig();
        Long model=action.getModelId();
        try {
            String operation = action.getOperation();
            // A null config becomes Collections.emptyMap(), which is immutable, so operations must
            // not write to it.
            Map<String,Object> config = rpcConfig==null ? Collections.emptyMap() : rpcConfig.getTransientMap();
            String resultLog;
            // A model id takes precedence; the snapshot is then neither read nor removed.
            if (model!=null) {
                resultLog = callback.bulkOperation(operation, config,model.longValue());
            } else {
                resultLog=  callback.bulkOperation(operation, config);
            }
            return new StringResult(resultLog);
        } catch (Exception e) {
            logger.error("bulk operation for {}",action.getId(),e);
            throw new BulkOperationException(e.getMessage());
        }
    }

}
