/*
 * Converts security objects between entity and UI model by passing both directions straight to the
 * shared base convertor; each method fills and returns its argument.
 */
package com.sydeto.itinventory.server.converter;

import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseCustomEntityConvertor;
import com.sydeto.inventory.model.SecurityObject;
import com.sydeto.itinventory.client.model.UISecurityObject;

public class SecurityObjectConvertor extends
        AbstractListEntityConvertor<UISecurityObject, SecurityObject, Object> {

    @Override
    public UISecurityObject toClient(UISecurityObject client, SecurityObject server, Object config) {
        BaseCustomEntityConvertor.INSTANCE.toClient(client, server, config);
        return client;
    }

    @Override
    public SecurityObject toServer(UISecurityObject client, SecurityObject server, Object config) {
        BaseCustomEntityConvertor.INSTANCE.toServer(client, server, config);
        return server;
    }

    @Override
    protected UISecurityObject factoryClient(SecurityObject server) {
        // Returns a blank UISecurityObject; the entity argument is not used.
        return new UISecurityObject();
    }
}
