/*
 * Store handler for the editable connection list: it builds on the bulk-capable adapter and gives
 * it the convertor, the service class holding the create, update, delete and bulk logic, and the
 * entity class.
 */
package com.sydeto.dbmaster.gwt.module.connection.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.BulkBackendHandlerServiceAdapter;
import com.sydeto.dbmaster.gwt.module.connection.client.model.UIConnectionInfo;
import com.sydeto.dbmaster.gwt.module.connection.convertor.ConnectionEntityConvertor;
import com.sydeto.service.connection.model.DatabaseConnection;

public class ConnectionsBackendHandler extends BulkBackendHandlerServiceAdapter<DatabaseConnection, UIConnectionInfo, Object> {
    public ConnectionsBackendHandler() {
        super(ConnectionEntityConvertor.INSTANCE, ConnectionsBackendService.class, DatabaseConnection.class);
    }
}
