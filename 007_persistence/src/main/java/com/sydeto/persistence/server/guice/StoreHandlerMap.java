/*
 * Describes one link from an entity class and string id to the callback class that serves it;
 * StoreHandlerLinker reads these links.
 */
package com.sydeto.persistence.server.guice;

import com.sydeto.persistence.server.ServerPersistence;
import com.sydeto.persistence.shared.entity.UIBaseEntity;

interface StoreHandlerMap<T extends UIBaseEntity> {
    Class<T> getClientModelClass();
    
    Class<? extends ServerPersistence.PersistenceCallback<T>> getHandlerClass();

    String getId();

}
