/*
 * Binds the model store to ModelObjectBackendService and uses ModelObjectConvertor's shared
 * instance to convert between BaseCustomEntity and UIModelObject with a String config.
 */
package com.sydeto.dbmaster.gwt.module.database.handler;

import com.sydeto.dbmaster.gwt.module.database.client.model.UIModelObject;
import com.sydeto.dbmaster.gwt.module.database.convertor.ModelObjectConvertor;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.BackendHandlerServiceAdapter;
import com.sydeto.persistence.custom.BaseCustomEntity;

public class ModelObjectBackendHandler extends
        BackendHandlerServiceAdapter<BaseCustomEntity, UIModelObject, String> {
    public ModelObjectBackendHandler() {
        super(ModelObjectConvertor.INSTANCE, ModelObjectBackendService.class);
    }
}
