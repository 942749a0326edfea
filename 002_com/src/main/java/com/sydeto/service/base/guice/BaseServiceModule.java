/*
 * Binds the permission, project and user service interfaces to the single class
 * UserProjectPermissionServiceImpl, so the injector lookups BaseSecurityContext makes for all
 * three resolve to that implementation.
 */
package com.sydeto.service.base.guice;

import com.sydeto.guice.AbstractSingletonModule;
import com.sydeto.service.base.api.PermissionService;
import com.sydeto.service.base.api.ProjectService;
import com.sydeto.service.base.api.UserService;
import com.sydeto.service.base.impl.UserProjectPermissionServiceImpl;

public class BaseServiceModule extends AbstractSingletonModule {
    @Override
    protected void configure() {
        bind(PermissionService.class).to(UserProjectPermissionServiceImpl.class);
        bind(ProjectService.class).to(UserProjectPermissionServiceImpl.class);
        bind(UserService.class).to(UserProjectPermissionServiceImpl.class);
    }
}
