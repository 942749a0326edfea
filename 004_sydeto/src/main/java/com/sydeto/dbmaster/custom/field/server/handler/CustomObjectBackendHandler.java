/*
 * Connects the custom-object instance screens to CustomObjectBackendService through the
 * bulk-capable adapter. It supplies the shared CustomObjectConvertor and the CustomObjectEntity
 * class alongside the service class.
 */
package com.sydeto.dbmaster.custom.field.server.handler;

import com.sydeto.dbmaster.custom.CustomObjectEntity;
import com.sydeto.dbmaster.custom.field.server.convertor.CustomObjectConvertor;
import com.sydeto.dbmaster.gwt.module.bulk.handler.BulkBackendHandlerServiceAdapter;
import com.sydeto.persistence.shared.entity.UICustomObjectEntity;

public class CustomObjectBackendHandler extends
        BulkBackendHandlerServiceAdapter<CustomObjectEntity, UICustomObjectEntity, Object> {

    public CustomObjectBackendHandler() {
        super(CustomObjectConvertor.INSTANCE, CustomObjectBackendService.class, CustomObjectEntity.class);
    }
}
