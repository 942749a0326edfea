/*
 * Guice module that binds the connection service and its paged variant to one implementation
 * class. It also demands a named string binding for the connection encryption key and asks Guice
 * to inject the static members of the connection model.
 */
package com.sydeto.service.connection.guice;

import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.service.connection.api.ConnectionService;
import com.sydeto.service.connection.api.GwtConnectionService;
import com.sydeto.service.connection.impl.ConnectionServiceImpl;
import com.sydeto.service.connection.model.DatabaseConnection;
import com.google.inject.Key;
import com.google.inject.name.Names;

public class ConnectionModule extends AbstractSingletonModule {

    @Override
    protected void configure() {
        bind(ConnectionService.class).to(ConnectionServiceImpl.class);
        bind(GwtConnectionService.class).to(ConnectionServiceImpl.class);
        // Guice fails when it creates the injector if no module provides this named String, rather
        // than failing later at first use.
        requireBinding(Key.get(String.class,Names.named("com.sydeto.service.connection.model.DatabaseConnection.ENCRYPT_KEY")));
        requestStaticInjection(DatabaseConnection.class);
    }

}
