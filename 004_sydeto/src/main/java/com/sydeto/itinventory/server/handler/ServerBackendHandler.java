/*
 * Connects the generic bulk backend adapter for servers to ServerConvertor, to the
 * ServerBackendService class that does the work, and to the Server entity class.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.dbmaster.gwt.module.bulk.handler.BulkBackendHandlerServiceAdapter;
import com.sydeto.inventory.model.Server;
import com.sydeto.itinventory.client.model.UIServer;
import com.sydeto.itinventory.server.converter.ServerConvertor;

public class ServerBackendHandler extends BulkBackendHandlerServiceAdapter<Server, UIServer, Object> {

    public ServerBackendHandler() {
        super(new ServerConvertor(), ServerBackendService.class, Server.class);
    }
}
