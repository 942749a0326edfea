/*
 * Hands out a service whose security context points at a given project, or at no project when null
 * is passed. If that project is already current, the service is fetched unchanged. Otherwise the
 * context gate's clone flag is raised around the lookup, and the new project id is written into
 * the returned service's context. The method is synchronized on the class because that flag is one
 * shared value, not one per thread.
 */
package com.sydeto.service.base.api;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.scripting.DbMasterImpl;
import com.sydeto.service.base.impl.BaseSecurityContext;
import com.sydeto.service.base.impl.SecurityContextGateUtil;
import com.sydeto.service.core.AbstractService;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.util.InjectorUtil;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public abstract class ServiceUtil {
    private ServiceUtil(){};

    public synchronized static <T> T getServiceWithProject(Class<T> clazz, Project project) {
        // A null project is allowed and means no project; a project that is not yet persisted is
        // rejected with IllegalArgumentException.
        Preconditions.checkArgument(project==null || project.isPersisted(), "Project must be persisted");
        ISecurityContext sc = InjectorUtil.getInstance(ISecurityContext.class);
        Long prevProjectId = sc.getCurrentProjectId();
        Long newProjectId = project!=null ? project.getId() : null;
        if (Objects.equal(prevProjectId, newProjectId )){
            return DbMasterImpl.getInstance(InjectorUtil.getInjector()).getService(clazz);
        } else {
            SecurityContextGateUtil.get().setCloneOnGet(true);
            T service = DbMasterImpl.getInstance(InjectorUtil.getInjector()).getService(clazz);
            // The casts assume the service extends AbstractService and that its context is a
            // BaseSecurityContext.
            BaseSecurityContext context = (BaseSecurityContext) ((AbstractService) service).getContext();
            context.setCurrentProjectId(newProjectId);
            SecurityContextGateUtil.get().setCloneOnGet(false);
            return service;
        }
    }
}
