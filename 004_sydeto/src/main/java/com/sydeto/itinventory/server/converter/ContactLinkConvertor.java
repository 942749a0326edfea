/*
 * Maps contact links to their UI model through the base convertor and adds the linked contact's
 * name and status for display, while the reverse direction uses the base convertor alone. The
 * private constructor leaves INSTANCE as the only instance.
 */
package com.sydeto.itinventory.server.converter;

import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseCustomEntityConvertor;
import com.sydeto.inventory.model.ContactLink;
import com.sydeto.itinventory.client.model.UIContactLink;

public class ContactLinkConvertor extends
        AbstractListEntityConvertor<UIContactLink, ContactLink, Object> {

    public final static ContactLinkConvertor INSTANCE = new ContactLinkConvertor();

    private ContactLinkConvertor() {
    }

    @Override
    public UIContactLink toClient(UIContactLink client,ContactLink server, Object config) {
        BaseCustomEntityConvertor.INSTANCE.toClient(client, server, config);
        // Requires a non-null contact on the link, or NullPointerException is thrown.
        client.setContactName(server.getContact().getContactName());
        client.setContactStatus(server.getContact().getContactStatus());
        return client;
    }

    @Override
    public ContactLink toServer(UIContactLink client,ContactLink server, Object config) {
        BaseCustomEntityConvertor.INSTANCE.toServer(client, server, config);
        return server;
    }

    @Override
    protected UIContactLink factoryClient(ContactLink server) {
        return new UIContactLink();
    }
}
