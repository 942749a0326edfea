/*
 * Binds UserConvertor.INSTANCE and the UserPermissionBackendService class together in the adapter
 * base, pairing User entities with UIUser client models.
 */
package com.sydeto.dbmaster.gwt.module.permission.handler;

import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.gwt.module.user.client.model.UIUser;
import com.sydeto.dbmaster.gwt.module.user.convertor.UserConvertor;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.BackendHandlerServiceAdapter;

public class UserPermissionBackendHandler
        extends BackendHandlerServiceAdapter<User, UIUser, Object> {

    protected UserPermissionBackendHandler() {
        super(UserConvertor.INSTANCE, UserPermissionBackendService.class);
    }

}
