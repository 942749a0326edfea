/*
 * Connects the tool permission grid to ToolPermissionBackendService, with ToolPermissionConvertor
 * translating between server and client models.
 */
package com.sydeto.dbmaster.gwt.module.tools.handler;

import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolPermission;
import com.sydeto.dbmaster.gwt.module.tools.convertor.ToolPermissionConvertor;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.BackendHandlerServiceAdapter;
import com.sydeto.tools.model.ToolPermission;

public class ToolPermissionBackendHandler extends
        BackendHandlerServiceAdapter<ToolPermission, UIToolPermission,Object> {

    protected ToolPermissionBackendHandler() {
        super(ToolPermissionConvertor.INSTANCE, ToolPermissionBackendService.class);
    }
}
