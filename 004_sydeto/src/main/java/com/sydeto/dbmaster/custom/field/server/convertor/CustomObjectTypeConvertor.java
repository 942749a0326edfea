/*
 * Builds client UICustomObjectType descriptions from CustomObjectTypeEntity records, copying the
 * caption, the object name and the create, update, delete, hidden and system flags; only the
 * server to client direction is defined here. The Iterator config supplies primary key flags, and
 * each toClient call takes the next one.
 */
package com.sydeto.dbmaster.custom.field.server.convertor;

import com.sydeto.dbmaster.custom.CustomObjectTypeEntity;
import com.sydeto.dbmaster.custom.field.client.model.UICustomObjectType;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseEntityConvertor;

import java.util.Iterator;

public class CustomObjectTypeConvertor extends AbstractListEntityConvertor<UICustomObjectType, CustomObjectTypeEntity, Iterator<Boolean>> {

    public static final CustomObjectTypeConvertor INSTANCE = new CustomObjectTypeConvertor();

    private CustomObjectTypeConvertor() {}

    @Override
    public UICustomObjectType toClient(UICustomObjectType client, CustomObjectTypeEntity server,Iterator<Boolean> config) {
        BaseEntityConvertor.INSTANCE.toClient(client, server, config);
        client.setCaption(server.getTabTitle());
        client.setClazz(server.getObjectName());
        client.setCreate(server.isCreate());
        client.setUpdate(server.isUpdate());
        client.setDelete(server.isDelete());
        client.setHidden(server.isHidden());
        client.setSystem(server.isSystem());
        // instanceof is false for null, so a null iterator leaves the primary key unset; an
        // exhausted iterator throws NoSuchElementException.
        if (config instanceof Iterator<?>) {
            client.setPrimaryKey(config.next());
        }
        return client;
    }

    @Override
    protected UICustomObjectType factoryClient(CustomObjectTypeEntity server) {
        return new UICustomObjectType();
    }

}
