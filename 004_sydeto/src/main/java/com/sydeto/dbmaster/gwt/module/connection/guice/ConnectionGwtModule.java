/*
 * Wires the connection feature's server handlers into Guice by installing two handler modules
 * inside configure. One routes the test-connection action to its handler; the other registers
 * three store handlers, each keyed by a UI model type plus a string name.
 */
package com.sydeto.dbmaster.gwt.module.connection.guice;

import com.sydeto.dbmaster.gwt.module.connection.client.command.TestConnectionAction;
import com.sydeto.dbmaster.gwt.module.connection.client.model.UIConnectionInfo;
import com.sydeto.dbmaster.gwt.module.connection.client.model.UIDriverInfo;
import com.sydeto.dbmaster.gwt.module.connection.handler.AllConnectionsBackendHandler;
import com.sydeto.dbmaster.gwt.module.connection.handler.ConnectionsBackendHandler;
import com.sydeto.dbmaster.gwt.module.connection.handler.DriverBackendHandler;
import com.sydeto.dbmaster.gwt.module.connection.handler.TestConnectionActionHandler;
import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.gwt.dispatch.server.guice.ActionHandlerModule;
import com.sydeto.persistence.server.guice.PersistenceHandlerModule;

public final class ConnectionGwtModule extends AbstractSingletonModule {
    @Override
    protected void configure() {
        install(new ActionHandlerModule(){
            @Override
            protected void configureHandlers() {
                bindHandler(TestConnectionAction.class, TestConnectionActionHandler.class);
            }
        });

        install(new PersistenceHandlerModule(){
            @Override
            protected void configureHandlers() {
                bindHandler(UIDriverInfo.class,"drivers",DriverBackendHandler.class);
                bindHandler(UIConnectionInfo.class,"connections",ConnectionsBackendHandler.class);
                // UIConnectionInfo is bound a second time here, so the string name, which differs
                // from "connections", is what tells these two handlers apart.
                bindHandler(UIConnectionInfo.class,"all-connection",AllConnectionsBackendHandler.class);
            }
        });
    }
}
