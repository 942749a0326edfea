/*
 * Converts contacts between entity and UI model purely through the shared base convertor, in both
 * directions; each method fills and returns the object it was given.
 */
package com.sydeto.itinventory.server.converter;

import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseCustomEntityConvertor;
import com.sydeto.inventory.model.Contact;
import com.sydeto.itinventory.client.model.UIContact;

public class ContactConvertor extends
        AbstractListEntityConvertor<UIContact, Contact, Object> {

    @Override
    public UIContact toClient(UIContact client, Contact server,
            Object config) {
        BaseCustomEntityConvertor.INSTANCE.toClient(client, server, config);
        return client;
    }

    @Override
    public Contact toServer(UIContact client, Contact server,
            Object config) {
        BaseCustomEntityConvertor.INSTANCE.toServer(client, server, config);
        return server;
    }

    @Override
    protected UIContact factoryClient(Contact server) {
        // Returns an empty UIContact; the entity is not consulted.
        return new UIContact();
    }
}
