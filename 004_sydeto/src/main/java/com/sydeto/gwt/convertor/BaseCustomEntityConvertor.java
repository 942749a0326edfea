/*
 * Stateless singleton that converts custom-property entities. It delegates the id and update time
 * to BaseEntityConvertor, then copies the custom property map in whichever direction is requested.
 */
package com.sydeto.gwt.convertor;

import com.sydeto.persistence.custom.BaseCustomEntity;
import com.sydeto.persistence.shared.entity.UIBaseCustomEntity;

public final class BaseCustomEntityConvertor implements EntityConvertor<UIBaseCustomEntity, BaseCustomEntity, Object > {

    public static final BaseCustomEntityConvertor INSTANCE = new BaseCustomEntityConvertor();

    private BaseCustomEntityConvertor(){}
    
    @Override
    public UIBaseCustomEntity toClient(UIBaseCustomEntity client, BaseCustomEntity server,Object config) {
        BaseEntityConvertor.INSTANCE.toClient(client, server,config);
        // Entities without custom properties send null to the client rather than an empty map.
        client.setCustomMap(server.hasCustomProperties()?server.getCustomMap():null);
        return client;
    }
    
    @Override
    public BaseCustomEntity toServer(UIBaseCustomEntity client, BaseCustomEntity server,Object config) {
        BaseEntityConvertor.INSTANCE.toServer(client, server,config);
        server.setCustomMap(client.getCustomMap());
        return server;
    }
}
