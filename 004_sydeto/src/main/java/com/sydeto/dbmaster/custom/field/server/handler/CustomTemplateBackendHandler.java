/*
 * Connects template custom-field screens to CustomTemplateBackendService with the shared
 * CustomFieldConfigConvertor. The constructor is protected, so only the package or subclasses can
 * create the handler.
 */
package com.sydeto.dbmaster.custom.field.server.handler;

import com.sydeto.dbmaster.custom.CustomFieldConfig;
import com.sydeto.dbmaster.custom.field.client.model.UICustomFieldConfig;
import com.sydeto.dbmaster.custom.field.server.convertor.CustomFieldConfigConvertor;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.BackendHandlerServiceAdapter;

public class CustomTemplateBackendHandler extends BackendHandlerServiceAdapter<CustomFieldConfig, UICustomFieldConfig, Boolean> {

    protected CustomTemplateBackendHandler() {
        super(CustomFieldConfigConvertor.INSTANCE, CustomTemplateBackendService.class);
    }

}
