/*
 * Binds PermissionConvertor.INSTANCE and the PermissionsBackendService class together in the
 * adapter base, pairing Permission entities with UIPermission client models.
 */
package com.sydeto.dbmaster.gwt.module.permission.handler;

import com.sydeto.dbmaster.core.Permission;
import com.sydeto.dbmaster.gwt.module.permission.client.model.UIPermission;
import com.sydeto.dbmaster.gwt.module.permission.convertor.PermissionConvertor;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.BackendHandlerServiceAdapter;

public class PermissionsBackendHandler
extends BackendHandlerServiceAdapter<Permission, UIPermission, Object> {

    protected PermissionsBackendHandler() {
        super(PermissionConvertor.INSTANCE, PermissionsBackendService.class);
    }

}
