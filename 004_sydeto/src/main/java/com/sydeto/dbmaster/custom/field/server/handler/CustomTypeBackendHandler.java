/*
 * Connects custom object type screens to CustomTypeBackendService with the shared
 * CustomObjectTypeConvertor. The converter option is an Iterator<Boolean>, which the service sets
 * to supply one flag per returned type.
 */
package com.sydeto.dbmaster.custom.field.server.handler;

import com.sydeto.dbmaster.custom.CustomObjectTypeEntity;
import com.sydeto.dbmaster.custom.field.client.model.UICustomObjectType;
import com.sydeto.dbmaster.custom.field.server.convertor.CustomObjectTypeConvertor;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.BackendHandlerServiceAdapter;

import java.util.Iterator;

public class CustomTypeBackendHandler extends BackendHandlerServiceAdapter<CustomObjectTypeEntity, UICustomObjectType, Iterator<Boolean>> {
    public CustomTypeBackendHandler() {
        super(CustomObjectTypeConvertor.INSTANCE, CustomTypeBackendService.class);
    }
}
