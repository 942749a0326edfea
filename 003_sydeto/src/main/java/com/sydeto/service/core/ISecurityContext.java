package com.sydeto.service.core;

import com.sydeto.dbmaster.core.Permission.Role;
import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.core.User;

/**
 * Who a service call runs for (user) and in which project.
 */
public interface ISecurityContext {

    /**
     * A context without user or project, holding no role. The permission check only requires a
     * checked method to be annotated when it meets this context.
     */
    ISecurityContext DEFAULT = new ISecurityContext() {
        @Override
        public Long getCurrentUserId() {
            return null;
        }

        @Override
        public Long getCurrentProjectId() {
            return null;
        }

        @Override
        public User getCurrentUser() {
            return null;
        }

        @Override
        public Project getCurrentProject() {
            return null;
        }

        @Override
        public boolean isUserAdmin() {
            return false;
        }

        @Override
        public boolean isUserInRole(Project project, Role... roles) {
            return false;
        }

        @Override
        public boolean isUserInRole(Role... roles) {
            return false;
        }
    };

    Long getCurrentUserId();

    Long getCurrentProjectId();

    User getCurrentUser();

    Project getCurrentProject();

    boolean isUserAdmin();

    boolean isUserInRole(Project project, Role... roles);

    /**
     * In the current project.
     */
    boolean isUserInRole(Role... roles);
}
