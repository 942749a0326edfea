/*
 * Links the StoreHandlerMap bindings to the registry. Guice calls linkHandlers once through static
 * injection; for each binding it creates the callback through the injector and registers it with
 * ServerPersistence under the mapping's id.
 */
package com.sydeto.persistence.server.guice;

import com.sydeto.persistence.server.ServerPersistence;
import com.google.inject.Binding;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.TypeLiteral;

import java.util.List;

class StoreHandlerLinker {
    private StoreHandlerLinker() {
        // non-instantiable
    }
   
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Inject
    public static void linkHandlers(Injector injector, ServerPersistence persistence) {
        // Lookup by type returns every StoreHandlerMap binding, whatever unique annotation it
        // carries.
        List<Binding<StoreHandlerMap>> bindings=injector.findBindingsByType(TypeLiteral.get(StoreHandlerMap.class));
        for (Binding<StoreHandlerMap> binding : bindings) {
            StoreHandlerMap mapping=binding.getProvider().get();
            // Callback instances come from the injector, so they get their own dependencies. A
            // repeated id throws here and stops injector creation.
            persistence.addHandler(mapping.getClientModelClass(), mapping.getId(), 
          (com.sydeto.persistence.server.ServerPersistence.PersistenceCallback)    
                    injector.getInstance(mapping.getHandlerClass()));
        }
    }
}
