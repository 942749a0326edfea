/*
 * Connects the custom-field configuration screens to their server logic by passing the shared
 * CustomFieldConfigConvertor and the CustomFieldBackendService class to the generic adapter. The
 * adapter then converts between CustomFieldConfig entities and UICustomFieldConfig models, with a
 * Boolean converter option.
 */
package com.sydeto.dbmaster.custom.field.server.handler;

import com.sydeto.dbmaster.custom.CustomFieldConfig;
import com.sydeto.dbmaster.custom.field.client.model.UICustomFieldConfig;
import com.sydeto.dbmaster.custom.field.server.convertor.CustomFieldConfigConvertor;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.BackendHandlerServiceAdapter;

public class CustomFieldBackendHandler extends
        BackendHandlerServiceAdapter<CustomFieldConfig, UICustomFieldConfig, Boolean> {
    
    public CustomFieldBackendHandler() {
        super(CustomFieldConfigConvertor.INSTANCE, CustomFieldBackendService.class);
    }
}
