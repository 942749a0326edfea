/*
 * Converts between the Application entity and its UI model by handing both directions to the
 * shared base custom-entity convertor, adding nothing of its own. Each method fills and returns
 * the object it was given.
 */
package com.sydeto.itinventory.server.converter;

import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseCustomEntityConvertor;
import com.sydeto.inventory.model.Application;
import com.sydeto.itinventory.client.model.UIApplication;

public class ApplicationConvertor extends
        AbstractListEntityConvertor<UIApplication, Application, Object> {

    @Override
    public UIApplication toClient(UIApplication client, Application server,
            Object config) {
        BaseCustomEntityConvertor.INSTANCE.toClient(client, server, config);
        return client;
    }

    @Override
    public Application toServer(UIApplication client, Application server,
            Object config) {
        BaseCustomEntityConvertor.INSTANCE.toServer(client, server, config);
        return server;
    }

    @Override
    protected UIApplication factoryClient(Application server) {
        // Supplies an empty UIApplication; the entity argument is ignored.
        return new UIApplication();
    }
}
