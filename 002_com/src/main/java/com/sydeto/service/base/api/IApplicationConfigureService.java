/*
 * Declares the first-run setup check and creation of the initial admin; without an explicit
 * binding, Guice uses UserProjectPermissionServiceImpl.
 */
package com.sydeto.service.base.api;

import com.sydeto.dbmaster.core.User;
import com.sydeto.service.base.impl.UserProjectPermissionServiceImpl;
import com.google.inject.ImplementedBy;

@ImplementedBy(UserProjectPermissionServiceImpl.class)
public interface IApplicationConfigureService {
    boolean isConfigured();

    User createFirstAdminUser(String userName, String password);
}
