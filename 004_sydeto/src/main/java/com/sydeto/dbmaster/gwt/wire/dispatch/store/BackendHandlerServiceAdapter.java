/*
 * Fills in the service and conversion steps the abstract adapter leaves open, using a converter
 * and a service class fixed at construction. Each call obtains the service from the injector,
 * gives it this adapter's converter, and converts results with that service's current converter
 * config.
 */
package com.sydeto.dbmaster.gwt.wire.dispatch.store;

import com.sydeto.gwt.convertor.ListEntityConvertor;
import com.sydeto.persistence.IEntity;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.sydeto.util.InjectorUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BackendHandlerServiceAdapter <S extends IEntity, C extends UIBaseEntity, M>
     extends AbstractBackendHandlerServiceAdapter<S, C, M>{
    
    private final ListEntityConvertor<C,S,M> convertor;
    private final Class<? extends AbstractBackendService<S, C, M>> service;
    
    
    protected BackendHandlerServiceAdapter(ListEntityConvertor<C,S,M> convertor,
            Class<? extends AbstractBackendService<S, C, M>> service) {
        this.convertor = convertor;
        this.service = service;
    }   
    
    @Override
    protected final BackendService<S, C, M> newBackendService(){
        // The converter is installed here, before the service runs any operation, so service code
        // can rely on getConvertor.
        AbstractBackendService<S, C, M> instance = InjectorUtil.getInjector().getInstance(service);
        instance.setConvertor(convertor);
        return instance;
    }


    @Override
    protected ArrayList<C> toClientList(BackendService<S, C, M> service, List<S> serverList) {
        return convertor.toClientList(serverList, service.getCovertorConfig());
    }


    @Override
    protected C toClient(BackendService<S, C, M> service, C model, S server) {
        return convertor.toClient(model, server, service.getCovertorConfig());
    }
}
