/*
 * Converts external links between entity and UI model solely through the shared base convertor, in
 * both directions, returning the object passed in. The private constructor makes INSTANCE the only
 * instance.
 */
package com.sydeto.itinventory.server.converter;

import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseCustomEntityConvertor;
import com.sydeto.inventory.model.ExternalLink;
import com.sydeto.itinventory.client.model.UIExternalLink;

public class ExternalLinkConvertor extends
        AbstractListEntityConvertor<UIExternalLink, ExternalLink, Object> {

    public final static ExternalLinkConvertor INSTANCE = new ExternalLinkConvertor();

    private ExternalLinkConvertor() {
    }

    @Override
    public UIExternalLink toClient(UIExternalLink client, ExternalLink server,
            Object config) {
        // No link-specific fields are added beyond what the base convertor copies.
        BaseCustomEntityConvertor.INSTANCE.toClient(client, server, config);
        return client;
    }

    @Override
    public ExternalLink toServer(UIExternalLink client, ExternalLink server,
            Object config) {
        BaseCustomEntityConvertor.INSTANCE.toServer(client, server, config);
        return server;
    }

    @Override
    protected UIExternalLink factoryClient(ExternalLink server) {
        // Creates the empty UI object; the entity argument is unused.
        return new UIExternalLink();
    }
}
