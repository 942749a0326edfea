/*
 * Older-style handler base that runs each action inside a persistence unit of work and checks
 * annotation-based access rules before calling the subclass. execute begins the unit of work,
 * stores the entity manager and security context in fields for the subclass, runs checkPermission
 * on the concrete class and then the subclass action, and ends the unit of work in every case.
 * Authentication and authorization exceptions pass through; other failures are logged and wrapped
 * in a ServiceException.
 */
package com.sydeto.dbmaster.gwt.wire.dispatch.handler;

import com.sydeto.dbmaster.core.Permission;
import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.plugin.server.persistence.Security;
import com.sydeto.gwt.dispatch.server.AbstractActionHandler;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.gwt.dispatch.shared.Result;
import com.sydeto.gwt.dispatch.shared.ServiceException;
import com.sydeto.service.base.api.PermissionService;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.service.core.exception.AuthenticationApiException;
import com.sydeto.service.core.exception.AuthorizationApiException;
import com.sydeto.util.InjectorUtil;
import com.google.inject.Injector;
import com.google.inject.persist.UnitOfWork;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LegacyDbMasterActionHandler<A extends Action<R>,R extends Result> extends AbstractActionHandler<A,R> {
    protected static final Logger logger = LoggerFactory.getLogger(LegacyDbMasterActionHandler.class);
    /**
     * Set at the start of each execute and read by subclasses; execute is synchronized, so a
     * second call on the same instance cannot overwrite them while one is running.
     */
    protected ISecurityContext ctx;
    protected EntityManager em;
    
    
    public LegacyDbMasterActionHandler(Class<A> actionType) {
        super(actionType);
    }
    
    @Override
    public final synchronized R execute(A action, ExecutionContext context) throws DispatchException {
        try {
            // The unit of work is begun before the EntityManager is fetched and is ended in
            // finally, even when the permission check or the action throws.
            InjectorUtil.getInstance(UnitOfWork.class).begin();
            em = InjectorUtil.getInstance(EntityManager.class);
            assert em.isOpen();
            ctx = InjectorUtil.getInstance(ISecurityContext.class);

            // Checks the runtime subclass rather than this base, so the subclass's annotations, or
            // those of its superclasses, decide access.
            checkPermission(this.getClass());
            
            return execute(context, action);
        } catch (DispatchException ex) {
            throw ex;
        } catch (AuthenticationApiException ex) {
            throw ex;
        } catch (AuthorizationApiException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.error("",ex);
            throw new ServiceException(ex);
        } finally {
            InjectorUtil.getInstance(UnitOfWork.class).end();
        }
    }
    
    public abstract R execute(ExecutionContext context, A action) throws Exception;
    
    /**
     * An UncheckedAccessLegacy annotation anywhere in the class hierarchy skips all checks.
     * Otherwise the nearest class carrying CheckedAccessLegacy supplies the rules, and the code
     * expects such a class to exist.
     */
    protected void checkPermission(Class<?> c) {
        Class checkedClass=c;
        // check unchecked first
        while (checkedClass!=null){
            if (checkedClass.isAnnotationPresent(Security.UncheckedAccessLegacy.class)) {
                return;
            }
            checkedClass=checkedClass.getSuperclass();
        }
        // find checked if any
        checkedClass=c;
        while (checkedClass!=null && !checkedClass.isAnnotationPresent(Security.CheckedAccessLegacy.class)){
            checkedClass=checkedClass.getSuperclass();
        }
        assert(checkedClass.isAnnotationPresent(Security.CheckedAccessLegacy.class));
        c=checkedClass;
        // Reached only for checked classes, where a missing user fails as an authentication error.
        User user = ctx.getCurrentUser();
        if (user==null){
            throw new AuthenticationApiException();
        }

        // Admins pass every rule. For other users the admin flag is tested first, then the
        // create-project flag, then the roles, and the first failing test throws.
        if (!user.isAdmin()) {
               Security.CheckedAccessLegacy accessor = (Security.CheckedAccessLegacy)c.getAnnotation(Security.CheckedAccessLegacy.class);
               if (accessor.admin()) {
                       throw new AuthorizationApiException("Admin required for "+c);
               }
               if (accessor.createProject() && !user.isCreateProject()){
                    throw new AuthorizationApiException("Users can't create projects for "+c);
               }
               // An empty roles list needs no project. With roles set, a current project is
               // required: roles set and no project yields "Project not found".
               if (accessor.roles().length!=0) {
                    Project project = ctx.getCurrentProject();
                    if (project==null) {
                            throw new AuthorizationApiException("Project not found for "+c);
                    }
                    if (!isUserInRole(InjectorUtil.getInjector(), user,project,accessor.roles())) {
                        throw new AuthorizationApiException("User in not a role for "+c);
                    }
                }
        }
    }
    
    private boolean isUserInRole(Injector injector, User user, Project project, Permission.Role[] roles) {
        PermissionService permissionService = injector.getInstance(PermissionService.class);
        return permissionService.isUserInRole(user,project,roles);
    }
    
}
