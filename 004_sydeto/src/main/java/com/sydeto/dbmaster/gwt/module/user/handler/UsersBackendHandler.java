/*
 * Joins UserConvertor.INSTANCE and UserBackendService into one store handler.
 * BackendHandlerServiceAdapter converts entities and routes store operations to that service
 * class.
 */
package com.sydeto.dbmaster.gwt.module.user.handler;

import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.gwt.module.user.client.model.UIUser;
import com.sydeto.dbmaster.gwt.module.user.convertor.UserConvertor;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.BackendHandlerServiceAdapter;

public class UsersBackendHandler extends BackendHandlerServiceAdapter<User, UIUser, Object> {
    public UsersBackendHandler() {
        super(UserConvertor.INSTANCE, UserBackendService.class);
    }
}
