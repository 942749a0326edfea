/*
 * Converts databases between entity and UI model through the base convertor, and exposes the
 * database's connection name to the client as the ConnectionName custom value.
 */
package com.sydeto.itinventory.server.converter;

import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseCustomEntityConvertor;
import com.sydeto.inventory.model.Database;
import com.sydeto.itinventory.client.model.UIDatabase;

public class DatabaseConvertor extends
        AbstractListEntityConvertor<UIDatabase, Database, Object> {

    @Override
    public UIDatabase toClient(UIDatabase client, Database server, Object config) {
        BaseCustomEntityConvertor.INSTANCE.toClient(client, server, config);
        client.setCustomData("ConnectionName", server.getConnectionName());
        return client;
    }

    @Override
    public Database toServer(UIDatabase client, Database server, Object config) {
        // Removes the ConnectionName value that toClient added, so it is not among the client's
        // custom data when handed to the base convertor; this changes the caller's client object.
        client.setCustomData("ConnectionName",null);
        BaseCustomEntityConvertor.INSTANCE.toServer(client, server, config);
        return server;
    }

    @Override
    protected UIDatabase factoryClient(Database server) {
        return new UIDatabase();
    }
}
