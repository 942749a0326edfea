/*
 * Declares permission create, read, update and delete, paged listing per project or overall, a per
 * user and project list, and role checks. BaseSecurityContext calls the array form of isUserInRole
 * with a null user when nobody is logged in, and with every role to test plain project access.
 */
package com.sydeto.service.base.api;

import com.sydeto.dbmaster.core.Permission;
import com.sydeto.dbmaster.core.Permission.Role;
import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.core.User;
import com.sydeto.service.core.Slice;

import java.util.List;
import java.util.Set;

public interface PermissionService {
    Permission findPermissionById(long permissionId);

    Permission persistPermission(String userName, Role role);

    Permission mergePermission(Permission p);

    void deletePermission(long id);

    Slice<Permission> getPermissionList(Project project, int offset, int limit);

    Slice<Permission> getPermissionList(int offset, int limit);
    List<Permission> getPermissionList(Project project, User user);

    boolean isUserInRole(User user, Project project, Set<Role> roles);

    boolean isUserInRole(User user, Project project, Role[] roles);

    boolean isUserInRole(Role... roles);
}
