package com.sydeto.tools.impl;

import com.sydeto.dbmaster.core.Permission.Role;
import com.sydeto.service.core.AbstractService;
import com.sydeto.service.core.exception.AuthorizationApiException;

/**
 * Base of the tool services: the tool permission checks. Admins and users with full control of the
 * current project may do everything; other users need a tool permission.
 */
public abstract class AbstractToolService extends AbstractService {

    protected boolean isFullControl() {
        return getContext().isUserAdmin() || getContext().isUserInRole(new Role[] { Role.FULL_CONTROL });
    }

    /**
     * Passes when the user has full control or a permission granting execute of the tool, to the
     * user or to everyone, in the current project.
     */
    public void checkFullControlOrExecuteAllowed(String toolId) {
        if (isFullControl()) {
            return;
        }
        long count = getEm().createNamedQuery("ToolPermission.findExecuteCount", Long.class)
                .setParameter("projectId", getContext().getCurrentProjectId())
                .setParameter("toolId", toolId)
                .setParameter("userId", getContext().getCurrentUserId())
                .getSingleResult();
        if (count == 0) {
            throw new AuthorizationApiException("User " + getContext().getCurrentUser().getUserName()
                    + " is not allowed to execute tool " + toolId);
        }
    }
}
