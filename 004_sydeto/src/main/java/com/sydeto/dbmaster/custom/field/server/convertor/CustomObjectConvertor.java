/*
 * Converts custom object records between CustomObjectEntity and UICustomObjectEntity. The shared
 * fields are copied by BaseCustomEntityConvertor; this class adds the client rpc id and handles
 * one extra custom data entry, Last Change Date.
 */
package com.sydeto.dbmaster.custom.field.server.convertor;

import com.sydeto.dbmaster.custom.CustomObjectEntity;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseCustomEntityConvertor;
import com.sydeto.persistence.shared.entity.UICustomObjectEntity;

public class CustomObjectConvertor extends AbstractListEntityConvertor<UICustomObjectEntity, CustomObjectEntity,Object> {
    
    public static final CustomObjectConvertor INSTANCE = new CustomObjectConvertor();

    private CustomObjectConvertor() {}
    
    @Override
    public UICustomObjectEntity toClient(UICustomObjectEntity client,CustomObjectEntity server, Object config) {
        BaseCustomEntityConvertor.INSTANCE.toClient(client, server, config);
        // The entity's update time reaches the client as a custom data entry named Last Change
        // Date.
        client.setCustomData("Last Change Date", server.getUpdated());
        client.setRpcId(server.getEntityType().getObjectName().toLowerCase());
        return client;
    }

    @Override
    public CustomObjectEntity toServer(UICustomObjectEntity client,CustomObjectEntity server, Object config) {
        BaseCustomEntityConvertor.INSTANCE.toServer(client, server, config);
        // Runs after the base copy, so any Last Change Date entry that the copy put on the server
        // entity is overwritten with null.
        server.setCustomData("Last Change Date", null);
        return server;
    }

    @Override
    protected UICustomObjectEntity factoryClient(CustomObjectEntity server) {
        return new UICustomObjectEntity();
    }

}
