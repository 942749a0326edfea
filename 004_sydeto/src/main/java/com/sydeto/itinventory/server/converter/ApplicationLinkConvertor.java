/*
 * Maps application links to and from their UI model through the shared base convertor, and on the
 * way to the client also copies the linked application's name. The private constructor makes
 * INSTANCE the only instance.
 */
package com.sydeto.itinventory.server.converter;

import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseCustomEntityConvertor;
import com.sydeto.inventory.model.ApplicationLink;
import com.sydeto.itinventory.client.model.UIApplicationLink;

public class ApplicationLinkConvertor extends
        AbstractListEntityConvertor<UIApplicationLink, ApplicationLink, Object> {

    public final static ApplicationLinkConvertor INSTANCE = new ApplicationLinkConvertor();

    private ApplicationLinkConvertor() {
    }

    @Override
    public UIApplicationLink toClient(UIApplicationLink client,ApplicationLink server, Object config) {
        BaseCustomEntityConvertor.INSTANCE.toClient(client, server, config);
        // The link must have an application, or this throws NullPointerException; the name only
        // goes out, and toServer does not read it back.
        client.setApplicationName(server.getApplication().getApplicationName());
        return client;
    }

    @Override
    public ApplicationLink toServer(UIApplicationLink client,ApplicationLink server, Object config) {
        BaseCustomEntityConvertor.INSTANCE.toServer(client, server, config);
        return server;
    }

    @Override
    protected UIApplicationLink factoryClient(ApplicationLink server) {
        return new UIApplicationLink();
    }
}
