/*
 * Keeps the logged-in user id and current project id of one security context and answers access
 * questions from them. Only the ids are stored; user, project and role data are fetched through
 * the injector from UserService, ProjectService and PermissionService on each call.
 * checkPermission applies a method's CheckedAccess annotation: admins skip the admin,
 * create-project and role checks, but still need a current project when roles are listed. clone
 * copies both ids into a new context, so a copy can change its project on its own.
 */
package com.sydeto.service.base.impl;

import com.sydeto.dbmaster.core.Permission.Role;
import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.core.User;
import com.sydeto.service.base.api.PermissionService;
import com.sydeto.service.base.api.ProjectService;
import com.sydeto.service.base.api.UserService;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.service.core.exception.ApiException;
import com.sydeto.service.core.exception.AuthenticationApiException;
import com.sydeto.service.core.exception.AuthorizationApiException;
import com.sydeto.service.core.exception.IllegalStateApiException;
import com.google.inject.Injector;

import java.lang.reflect.Method;
import java.util.Arrays;

public class BaseSecurityContext implements ISecurityContext {

    protected final Injector           injector;

    /**
     * Null means no login. setCurrentUserId allows setting this from null or back to null, but not
     * switching to a different user.
     */
    protected Long                     currentUserId;

    protected Long                     currentProjectId;

    public BaseSecurityContext(Injector injector) {
        this.injector = injector;
    }

    @Override
    public final Long getCurrentUserId() {
        return currentUserId;
    }

    @Override
    public final Long getCurrentProjectId() {
        return currentProjectId;
    }

    @Override
    public final User getCurrentUser() {
        Long userId = getCurrentUserId();
        // Every caller of getCurrentUser, including isUserAdmin, isUserCreateProject and
        // checkPermission, therefore requires a login.
        if (userId == null) {
            throw new AuthenticationApiException();
        }
        return findUserById(userId);
    }

    @Override
    public final Project getCurrentProject() {
        Long projectId = getCurrentProjectId();
        // Returns null rather than throwing, so isUserInRole(Role...) with no project selected
        // yields false.
        if (projectId == null) {
            return null;
        }
        return findProjectById(projectId);
    }

    private User findUserById(Long userId) {
        return injector.getInstance(UserService.class).findUserById(userId);
    }

    private Project findProjectById(Long projectId) {
        return injector.getInstance(ProjectService.class).findProjectById(projectId);
    }

    @Override
    public boolean isUserAdmin() {
        return getCurrentUser().isAdmin();
    }

    public boolean isUserCreateProject() {
        User currentUser = getCurrentUser();
        return currentUser.isAdmin() || currentUser.isCreateProject();
    }

    @Override
    public boolean isUserInRole(Project project, Role... roles) {
        // This is checked before the user lookup, so a null project returns false even for an
        // admin or an anonymous context.
        if (project==null) {
            return false; // TODO: do we need to check is user admin or creator project
        }
        User currentUser = getCurrentUser();
        return currentUser.isAdmin() ||  isUserInRole(currentUser, project, roles);
    }

    @Override
    public boolean isUserInRole(Role... roles) {
        return isUserInRole(getCurrentProject(), roles);
    }

    /**
     * Only checks that the method carries CheckedAccess; a method without it is refused with
     * AuthorizationApiException.
     */
    static void checkDefaultSecurityPermission(Method method) {

        CheckedAccess anno = method.getAnnotation(CheckedAccess.class);

        if (anno == null) {
            throw new AuthorizationApiException("User is required" + method);
        }
    }

    /**
     * Reads the annotation without a null check, so the method must carry CheckedAccess, which
     * checkDefaultSecurityPermission verifies. It also needs a logged-in user.
     */
    void checkPermission(Method method) {
        CheckedAccess anno = method.getAnnotation(CheckedAccess.class);
        User user = getCurrentUser();
        
        if (!user.isAdmin()) {
            if (anno.admin()) {
                throw new AuthorizationApiException("Admin required for " + method);
            }

            if (anno.createProject() && !user.isCreateProject()) {
                throw new AuthorizationApiException("User can not create projects for " + method);
            }
        }

        // Example: listed roles with no current project throw even for an admin. With a project
        // set, only non-admins are checked against PermissionService.
        if (anno.roles().length!=0){

            if (getCurrentProjectId() == null) {
                throw new AuthorizationApiException("Project is not set for " + method);
            }

            if (!user.isAdmin()) {
                if (!isUserInRole(user, getCurrentProject(), anno.roles())) {
                    // TODO make detail info for UI
                    throw new AuthorizationApiException("User is not in role " + Arrays.toString(anno.roles()) + " for " + method);
                }
            }
        }
    }

    private boolean isUserInRole(User user, Project project, Role[] roles) {
        return injector.getInstance(PermissionService.class).isUserInRole(user, project, roles);
    }

    /**
     * Example: with a current id of 5, passing 7 throws IllegalStateApiException, while passing 5
     * or null succeeds. With no current id, any value is accepted.
     */
    public void setCurrentUserId(Long currentUserId) {
        // INFO: we block attempt to change current user
        if (this.currentUserId != null && currentUserId != null &&
                   !this.currentUserId.equals(currentUserId)) {
            throw new IllegalStateApiException("Can't change loggined user");
        }
        this.currentUserId = currentUserId;
    }

    public void setCurrentProjectId(Long currentProjectId) {
        this.currentProjectId = currentProjectId;
    }
    
    /**
     * A null id skips the access check and simply clears the project. Any ApiException from the
     * lookup or the check is rewrapped as AuthorizationApiException.
     */
    public void checkAndSetCurrentProjectId(Long currentProjectId) {
        if (currentProjectId!=null) {
            // TODO check only user access and not all roles 
            try {
                Project project = findProjectById(currentProjectId);
                checkProjectAccess(project);
            }catch(ApiException e){ // throw AuthorizationApiException if no access
                throw new AuthorizationApiException(e);
            }
        }
        this.currentProjectId = currentProjectId;
    }
    
    public void checkAndSetCurrentProjectByName(String projectName) {
        if (projectName!=null) {
            // TODO check only user access and not all roles 
            try {
                Project project = injector.getInstance(ProjectService.class).findProjectByName(projectName);
                // The access check runs only for a logged-in user, so an anonymous context can
                // select any project that findProjectByName returns.
                if (getCurrentUserId() != null) {
                    checkProjectAccess(project);
                }
                this.currentProjectId = project.getId();
            } catch(ApiException e) { // throw AuthorizationApiException if no access
                throw new AuthorizationApiException(e);
            }
        } else {
            this.currentProjectId = null;
        }
    }
    
    private void checkProjectAccess(Project project) {
        // Avoids getCurrentUser so that anonymous contexts do not throw, and PermissionService
        // then gets a null user. Passing every role means membership in any role grants access;
        // only a logged-in non-admin with no role is refused.
        User user = getCurrentUserId()==null ? null : getCurrentUser();
        boolean inRole = injector.getInstance(PermissionService.class).isUserInRole(user, project, Role.values());
        if (user != null && !user.isAdmin() && !inRole) {
            throw new AuthorizationApiException("User has no access to the project");
        }
    }
    
    @Override
    protected BaseSecurityContext clone(){
        // The injector is shared and both ids are copied, so changing the project of the copy
        // leaves this context unchanged.
        BaseSecurityContext context = new BaseSecurityContext(injector);
        context.currentUserId = currentUserId;
        context.currentProjectId = currentProjectId;
        return context;
    }
}
