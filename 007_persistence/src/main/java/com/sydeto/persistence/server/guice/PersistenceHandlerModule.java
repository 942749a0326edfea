/*
 * Base Guice module that an application extends to register its stores. configure installs
 * PersistenceModule first, then calls configureHandlers, where a subclass calls bindHandler once
 * per entity class and id. Each call adds a StoreHandlerMap binding under a fresh unique
 * annotation. StoreHandlerLinker later finds these bindings by type and registers callback
 * instances with ServerPersistence.
 */
package com.sydeto.persistence.server.guice;

import com.sydeto.persistence.server.ServerPersistence;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.google.inject.AbstractModule;
import com.google.inject.internal.UniqueAnnotations;

public abstract class PersistenceHandlerModule extends AbstractModule {

    protected final void configure() {
        install(new PersistenceModule());
        configureHandlers();
    }

    protected abstract void configureHandlers();

    /**
     * A unique annotation per call lets many StoreHandlerMap bindings coexist, since two
     * unannotated bindings of the same type would clash in Guice. The id given here becomes the
     * registry key, so a repeated id fails later in addHandler.
     */
    protected <T extends UIBaseEntity> void bindHandler(Class<T> clazz, String id, Class<? extends ServerPersistence.PersistenceCallback<T>> handlerClass) {
        bind(StoreHandlerMap.class).annotatedWith(UniqueAnnotations.create())
            .toInstance(new StoreHandlerMapImpl<T>(clazz, id, handlerClass));
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        return obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
    
    /**
     * Holds one entity class, id and callback class; one is created per bindHandler call.
     */
    private static class StoreHandlerMapImpl<T extends UIBaseEntity> implements StoreHandlerMap<T>  {    
        private final Class<T> clientModelClass;
        
        private final Class<? extends ServerPersistence.PersistenceCallback<T>> handlerClass;
    
        private final String id;
        
        @Override
        public Class<T> getClientModelClass() {
            return clientModelClass;
        }
        
        @Override
        public Class<? extends ServerPersistence.PersistenceCallback<T>> getHandlerClass(){
            return handlerClass;
        }
    
        StoreHandlerMapImpl(Class<T> clientModelClass, String id, Class<? extends ServerPersistence.PersistenceCallback<T>> handlerClass) {
            this.clientModelClass = clientModelClass;
            this.id = id;
            this.handlerClass = handlerClass;
        }
    
        @Override
        public String getId() {
            return id;
        }
    }

}
