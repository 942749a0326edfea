/*
 * Binds the five persistence actions to their handlers in the dispatch layer and binds
 * ServerPersistence as a singleton. It also requests static injection for the handler base class
 * and StoreHandlerLinker. When the injector is created, this fills the shared serverPersistence
 * field and runs linkHandlers, which registers every mapped callback.
 */
package com.sydeto.persistence.server.guice;

import com.sydeto.gwt.dispatch.server.guice.ActionHandlerModule;
import com.sydeto.persistence.server.AbstractPersistenceActionHandler;
import com.sydeto.persistence.server.CreateEntityActionHandler;
import com.sydeto.persistence.server.DeleteEntityActionHandler;
import com.sydeto.persistence.server.ListLoadActionHandler;
import com.sydeto.persistence.server.PagingLoadActionHandler;
import com.sydeto.persistence.server.ServerPersistence;
import com.sydeto.persistence.server.UpdateEntityActionHandler;
import com.sydeto.persistence.shared.command.CreateEntityAction;
import com.sydeto.persistence.shared.command.DeleteEntityAction;
import com.sydeto.persistence.shared.command.ListLoadAction;
import com.sydeto.persistence.shared.command.PagingLoadAction;
import com.sydeto.persistence.shared.command.UpdateEntityAction;
import com.google.inject.Singleton;

public final class PersistenceModule extends ActionHandlerModule {

    protected void configureHandlers() {
        bindHandler(ListLoadAction.class, ListLoadActionHandler.class);
        bindHandler(PagingLoadAction.class, PagingLoadActionHandler.class);
        bindHandler(CreateEntityAction.class, CreateEntityActionHandler.class);
        bindHandler(UpdateEntityAction.class, UpdateEntityActionHandler.class);
        bindHandler(DeleteEntityAction.class, DeleteEntityActionHandler.class);
        // The singleton scope makes the registry filled by StoreHandlerLinker the same instance
        // that is injected into the handler base class.
        bind(ServerPersistence.class).in(Singleton.class);
        
        // Needed because serverPersistence is a static field, which ordinary instance injection
        // leaves untouched.
        requestStaticInjection(AbstractPersistenceActionHandler.class);
        // Triggers the static linkHandlers method; no StoreHandlerLinker object is ever created.
        requestStaticInjection(StoreHandlerLinker.class);
    }


}
