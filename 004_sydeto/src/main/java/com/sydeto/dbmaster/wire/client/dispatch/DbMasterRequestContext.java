package com.sydeto.dbmaster.wire.client.dispatch;

import com.sydeto.gwt.dispatch.shared.secure.ContextAccessor;

/**
 * Sent with every dispatch call: the project the client works in, or null outside projects.
 */
public class DbMasterRequestContext extends ContextAccessor {
    private Long projectId;

    DbMasterRequestContext() {
    }

    public DbMasterRequestContext(Long projectId) {
        this.projectId = projectId;
    }

    public Long getProjectId() {
        return projectId;
    }
}
