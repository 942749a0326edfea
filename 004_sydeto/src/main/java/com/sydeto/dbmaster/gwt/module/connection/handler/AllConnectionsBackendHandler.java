/*
 * Store handler for the list of all connections: it passes its entity convertor and the service
 * class that loads the pages to the shared adapter, and adds no logic of its own.
 */
package com.sydeto.dbmaster.gwt.module.connection.handler;

import com.sydeto.dbmaster.gwt.module.connection.client.model.UIConnectionInfo;
import com.sydeto.dbmaster.gwt.module.connection.convertor.AllConnectionEntityConvertor;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.BackendHandlerServiceAdapter;
import com.sydeto.service.connection.model.DatabaseConnection;

public class AllConnectionsBackendHandler extends BackendHandlerServiceAdapter<DatabaseConnection, UIConnectionInfo, Object> {
    public AllConnectionsBackendHandler() {
        super(AllConnectionEntityConvertor.INSTANCE, AllConnectionsBackendService.class);
    }
}
