/*
 * Guice module that wires the base service's server handlers. One installed ActionHandlerModule
 * maps command action classes to the handlers that serve them. One installed
 * PersistenceHandlerModule maps client entity classes to backend handlers, each under a string
 * name. The same entity class may be bound more than once, with the name telling the bindings
 * apart.
 */
package com.sydeto.dbmaster.core.server.guice;

import com.sydeto.dbmaster.gwt.module.permission.client.model.UIPermission;
import com.sydeto.dbmaster.gwt.module.permission.handler.PermissionsBackendHandler;
import com.sydeto.dbmaster.gwt.module.permission.handler.UserPermissionBackendHandler;
import com.sydeto.dbmaster.gwt.module.project.client.model.UIProject;
import com.sydeto.dbmaster.gwt.module.project.handler.ProjectBackendHandler;
import com.sydeto.dbmaster.gwt.module.user.client.command.SuggestUserAction;
import com.sydeto.dbmaster.gwt.module.user.client.command.UserApiKeyAction;
import com.sydeto.dbmaster.gwt.module.user.client.model.UIUser;
import com.sydeto.dbmaster.gwt.module.user.handler.SuggestUserActionHandler;
import com.sydeto.dbmaster.gwt.module.user.handler.UserApiKeyActionHandler;
import com.sydeto.dbmaster.gwt.module.user.handler.UsersBackendHandler;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.CheckUpdateActionHandler;
import com.sydeto.dbmaster.wire.client.dispatch.action.CheckUpdateAction;
import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.gwt.dispatch.server.guice.ActionHandlerModule;
import com.sydeto.persistence.server.guice.PersistenceHandlerModule;

public final class BaseServiceGwtModule extends AbstractSingletonModule{
    @Override
    protected void configure() {
        // Each bindHandler call pairs an action class with its handler class: user suggestions,
        // update checks and user API keys.
        install(new ActionHandlerModule() {
            @Override
            protected void configureHandlers() {
                bindHandler(SuggestUserAction.class,    SuggestUserActionHandler.class);
                bindHandler(CheckUpdateAction.class,    CheckUpdateActionHandler.class);
                bindHandler(UserApiKeyAction.class,     UserApiKeyActionHandler.class);             
            };
        });
        
        // Each binding here also carries a name, so one entity type can have several backends.
        install(new PersistenceHandlerModule() {
            @Override
            protected void configureHandlers() {
                bindHandler(UIProject.class,        "projects",         ProjectBackendHandler.class);
                bindHandler(UIUser.class,           "users",            UsersBackendHandler.class);
                bindHandler(UIPermission.class,     "permissions",      PermissionsBackendHandler.class);
                // UIUser is bound a second time; the name user-permissions, not the class,
                // separates this binding from the users binding above.
                bindHandler(UIUser.class,           "user-permissions", UserPermissionBackendHandler.class);
            };
        });
    }
}
