/*
 * Converts connections for a listing that spans projects. Each client name becomes the project
 * name, a dot and the connection name; for example, project sales with connection main gives
 * sales.main.
 */
package com.sydeto.dbmaster.gwt.module.connection.convertor;

import com.sydeto.dbmaster.gwt.module.connection.client.model.UIConnectionInfo;
import com.sydeto.service.connection.model.DatabaseConnection;

public class AllConnectionEntityConvertor extends ConnectionEntityConvertor {
    public static final AllConnectionEntityConvertor INSTANCE = new AllConnectionEntityConvertor();
    
    private AllConnectionEntityConvertor(){}

    @Override
    public UIConnectionInfo toClient(UIConnectionInfo client, DatabaseConnection server, Object config) {
        UIConnectionInfo connectionInfo = super.toClient(client, server, config);
        connectionInfo.setName(server.getProject().getName()+"."+server.getName());
        return connectionInfo;
    }
    
    /**
     * Left empty, so clients built by this convertor never get a property list.
     */
    @Override
    protected void copyConnectionProperties(DatabaseConnection server, UIConnectionInfo client) {}

}
