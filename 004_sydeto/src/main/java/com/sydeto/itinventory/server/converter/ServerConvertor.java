/*
 * Converts servers between entity and UI model solely through the shared base convertor; here the
 * server parameter is the Server entity.
 */
package com.sydeto.itinventory.server.converter;

import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseCustomEntityConvertor;
import com.sydeto.inventory.model.Server;
import com.sydeto.itinventory.client.model.UIServer;

public class ServerConvertor extends
        AbstractListEntityConvertor<UIServer, Server, Object> {

    @Override
    public UIServer toClient(UIServer client, Server server, Object config) {
        BaseCustomEntityConvertor.INSTANCE.toClient(client, server, config);
        return client;
    }

    @Override
    public Server toServer(UIServer client, Server server, Object config) {
        BaseCustomEntityConvertor.INSTANCE.toServer(client, server, config);
        return server;
    }

    @Override
    protected UIServer factoryClient(Server server) {
        // Returns a blank UIServer; the entity is not read.
        return new UIServer();
    }
}
