/*
 * Registry from string ids to PersistenceCallback implementations. StoreHandlerLinker fills it
 * through addHandler when the injector is created. The action handlers then read it by the id
 * carried in each action. Registration and removal synchronize on this instance, while the handler
 * base class reads the map directly.
 */
package com.sydeto.persistence.server;

import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.persistence.shared.ExListLoadResult;
import com.sydeto.persistence.shared.ExPagingLoadResult;
import com.sydeto.persistence.shared.Status;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class ServerPersistence {
    
    /**
     * Contract a store implements to serve one id. The two load methods return result wrappers;
     * create, delete and update each return a Status for the given model.
     */
    public interface PersistenceCallback<T extends UIBaseEntity> {
        ExPagingLoadResult<T> pageLoad(int offset, int limit, SortInfo sortInfo, ModelData config) throws DispatchException;

        ExListLoadResult<T> listLoad(SortInfo sortInfo, ModelData config) throws DispatchException;
        
        Status<T> onCreate(RpcMap config, T model) throws DispatchException;
        
        Status<T> onDelete(RpcMap config, T model) throws DispatchException;
        
        Status<T> onUpdate(RpcMap config, T model, Map<String,Object> changes) throws DispatchException;
    }
    
    /**
     * Keyed by id. Callbacks are stored with their type parameter erased to UIBaseEntity, so
     * stores for different entity types share one map.
     */
    protected final Map<String,PersistenceCallback<UIBaseEntity>> callbacks=new HashMap<String,PersistenceCallback<UIBaseEntity>>();
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized <T extends UIBaseEntity> void addHandler(Class<T> clazz, String id, PersistenceCallback<T> handler) {
        String key = id;
        // An id can be registered only once. A second registration throws IllegalArgumentException
        // naming the id and class, and the first callback stays in place.
        if (callbacks.containsKey(key)) {
            throw new IllegalArgumentException("id '" + id + "' already exist for "+clazz.getName());
        }
        callbacks.put(key,(PersistenceCallback) handler);
    }
    
    public synchronized <T extends UIBaseEntity> void removeHandler(Class<T> clazz, String id, PersistenceCallback<T> handler){
        // Removal goes by id alone; the class and handler arguments do not take part in the
        // lookup.
        callbacks.remove(id); 
    }
}
