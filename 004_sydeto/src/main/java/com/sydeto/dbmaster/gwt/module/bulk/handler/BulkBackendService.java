/*
 * Contract for backend services that run a named operation over a list of entities and return
 * text. The single-id form looks the entity up with findEntityById and passes it as a one-element
 * list. Services reached through that form must override findEntityById, whose default throws
 * UnsupportedOperationException.
 */
package com.sydeto.dbmaster.gwt.module.bulk.handler;

import com.sydeto.dbmaster.gwt.wire.dispatch.store.BackendService;
import com.sydeto.persistence.BaseEntity;
import com.sydeto.persistence.shared.entity.UIBaseEntity;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface BulkBackendService <S extends BaseEntity,C extends UIBaseEntity, M>
            extends BackendService<S, C, M> {

    public String bulkOperation(String operationId, Map<String,Object> config, List<S> entities);
    
    default public String bulkOperation(String operationId,Map<String,Object> config,long modelId){
        S entity = findEntityById(modelId);
        // The list is immutable and holds whatever the lookup returned.
        return bulkOperation(operationId,config,Collections.singletonList(entity)); 
    }
    
    default S findEntityById(long id) {
        throw new UnsupportedOperationException("Required override for "+this.getClass().getCanonicalName());
    }
}
