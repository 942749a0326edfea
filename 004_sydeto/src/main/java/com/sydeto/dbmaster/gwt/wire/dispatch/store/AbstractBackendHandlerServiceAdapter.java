/*
 * Adapts a BackendService, which works on server entities, to the BackendHandler store operations,
 * which work on client models. Each operation gets a service from newBackendService, runs the
 * matching call on it, and converts the returned entities through toClientList or toClient using
 * that same instance. listLoad, pageLoad, onCreate and onUpdate reset the service's converter
 * config to null in a finally block. Known API exceptions become Status results carrying an error
 * kind and, where available, the server's entity. Validation failures are rethrown as a
 * ValidationException keyed by property path.
 */
package com.sydeto.dbmaster.gwt.wire.dispatch.store;

import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.persistence.IEntity;
import com.sydeto.persistence.server.handler.BackendHandler;
import com.sydeto.persistence.shared.ExListLoadResult;
import com.sydeto.persistence.shared.ExPagingLoadResult;
import com.sydeto.persistence.shared.Status;
import com.sydeto.persistence.shared.ValidationException;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.sydeto.service.core.Slice;
import com.sydeto.service.core.exception.ConstraintViolationApiException;
import com.sydeto.service.core.exception.EntityNotFoundApiException;
import com.sydeto.service.core.exception.EntityVersionMismatchApiException;
import com.sydeto.service.core.exception.ValidationApiException;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;

public abstract class AbstractBackendHandlerServiceAdapter<S extends IEntity, 
                C extends UIBaseEntity, M> extends BackendHandler<C>{

    /**
     * Builds the error map sent to the client. Each constraint violation of the exception's cause
     * becomes an entry from its property path, turned into a string by concatenation, to its
     * message. A later violation on the same path overwrites an earlier one.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Map<String, String> convertIntoUiMap(ValidationApiException e) {
        Map<String, String> map = new HashMap<String, String>();
        for (ConstraintViolation<?> v : (Set<ConstraintViolation<?>>) (Set) e.getCause().getConstraintViolations()) {
            map.put(""+v.getPropertyPath(), v.getMessage());
        } return map;
    }


    @Override
    public final ExListLoadResult<C> listLoad(SortInfo sort, ModelData config) throws DispatchException {
        // The finally block clears the config even when loading or conversion throws, and only
        // after toClientList has read it.
        BackendService<S,C,M> instance = newBackendService();
        try {             
            List<S> serverList = instance.listLoad(sort, config);
            ArrayList<C> clientList = toClientList(instance, serverList);
            return new ExListLoadResult<C>(clientList);
        } finally {
            instance.setCovertorConfig(null);
        }
    }  
    
    @Override
    public ExPagingLoadResult<C> pageLoad(int offset, int limit, SortInfo sort, ModelData config) throws DispatchException {
        BackendService<S,C,M> instance = newBackendService();
        try {
            return onPageLoad(offset, limit, sort, config, instance);
        } finally {
            instance.setCovertorConfig(null);
        }
    }
    
    /**
     * Overridable paging step. The default keeps the Slice's own offset and total size, so the
     * client sees what the service returned rather than the requested offset.
     */
    protected ExPagingLoadResult<C> onPageLoad(int offset, int limit, SortInfo sort, ModelData config,
                                               BackendService<S,C,M> service) throws DispatchException {
            Slice<S> serverList = service.pageLoad(offset, limit, sort, config);
            ArrayList<C> clientList = toClientList(service, serverList);
            return new ExPagingLoadResult<C>(clientList,serverList.getOffset(),serverList.getTotalSize());
    }
    
    /**
     * Called once per operation. The returned instance is passed on to toClientList and toClient,
     * so conversion sees any config the service set while handling the call.
     */
    protected abstract BackendService<S,C,M> newBackendService();
    
    protected abstract ArrayList<C> toClientList(BackendService<S,C,M> service, List<S> serverList);
    
    protected abstract C toClient(BackendService<S,C,M> service, C model, S server);
    
    @Override
    @SuppressWarnings("unchecked")
    public final Status<C> onCreate(RpcMap config, C model) throws DispatchException {
        BackendService<S,C,M> instance = newBackendService();
        try {
            S server = instance.onCreate(config, model);
            return new Status<C>(toClient(instance, model, server));
        } catch (ConstraintViolationApiException e) {
            S entity = (S) e.getEntity();
            return new Status<C>(Status.Error.ADDED, toClient(instance, model, entity));
        } catch (EntityVersionMismatchApiException e) {
            S existEntity = (S) e.getExistEntity();
            return new Status<C>(Status.Error.ADDED, toClient(instance, model, existEntity));
        } catch (ValidationApiException e) {
            throw new ValidationException(convertIntoUiMap(e));
        } finally {
            instance.setCovertorConfig(null);
        }        
    }
    
    @Override
    public final Status<C> onDelete(RpcMap config, C model) throws DispatchException {
        try {
            newBackendService().onDelete(config, model);
            return new Status<C>();            
        } catch (EntityNotFoundApiException e) {
            // Deleting an entity the backend cannot find yields a DELETED error status instead of
            // an exception.
            return new Status<C>(Status.Error.DELETED);            
        }
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public final Status<C> onUpdate(RpcMap config, C model, Map<String, Object> changes) throws DispatchException {
        BackendService<S,C,M> instance = newBackendService(); 
        try {
            S server = instance.onUpdate(config, model, changes);
            return new Status<C>(toClient(instance, model, server));            
        } catch (EntityNotFoundApiException e) {
            return new Status<C>(Status.Error.DELETED);            
        } catch ( EntityVersionMismatchApiException e ) {
            S server = (S) e.getExistEntity();
            return new Status<C>(Status.Error.UPDATED, toClient(instance, model, server));
        } catch ( ConstraintViolationApiException e ) {
            S server = (S) e.getEntity();
            return new Status<C>(Status.Error.ADDED, toClient(instance, model, server));
        } catch (ValidationApiException e) {
            throw new ValidationException(convertIntoUiMap(e));
        } finally {
            instance.setCovertorConfig(null);
        }         
    }
}
