/*
 * Stores, for one project and tool, two flags, view history and execute, either for one user or,
 * when the user is null, for everyone. setAccessSet writes both flags from a set, and isAllowed
 * reads back the flag for one kind of access. The named queries read these rows per project and
 * tool. findExecuteCount counts rows with the execute flag that either belong to the given user or
 * have no user; the left join keeps the user-less rows.
 */
package com.sydeto.tools.model;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.core.User;
import com.sydeto.persistence.BaseEntity;

import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * What a user may do with a tool in a project. A permission without a user applies to every user.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "dbm_tool_permission")
@NamedQueries({
    // Ordered by id, so repeated calls list the permissions in the same order.
    @NamedQuery(name = "ToolPermission.findByTool",
            query = "select p from ToolPermission p where p.project.id = :projectId and p.toolId = :toolId order by p.id"),
    @NamedQuery(name = "ToolPermission.findCountByTool",
            query = "select count(p) from ToolPermission p where p.project.id = :projectId and p.toolId = :toolId"),
    @NamedQuery(name = "ToolPermission.findExecuteCount",
            query = "select count(p) from ToolPermission p left join p.user u where p.project.id = :projectId"
                    + " and p.toolId = :toolId and p.execute = true and (u is null or u.id = :userId)")
})
public class ToolPermission extends BaseEntity {

    private static final long serialVersionUID = 1L;

    public static enum ToolAccess {
        VIEW_HISTORY, EXECUTE
    }

    @ManyToOne(optional = false)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "project_id")
    Project project;

    // Null means the row applies to every user. findExecuteCount matches it through "u is null".
    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "user_id")
    User user;

    @Column(name = "tool_id", nullable = false, length = 255)
    String toolId;

    @Column(name = "access_view_history", nullable = false)
    boolean viewHistory;

    @Column(name = "access_execute", nullable = false)
    boolean execute;

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getToolId() {
        return toolId;
    }

    public void setToolId(String toolId) {
        this.toolId = toolId;
    }

    public boolean isAllowed(ToolAccess access) {
        // Every value other than EXECUTE, including null, reads viewHistory. The == comparison
        // means a null argument does not throw.
        return access == ToolAccess.EXECUTE ? execute : viewHistory;
    }

    public void setAccessSet(Set<ToolAccess> accessSet) {
        // Both flags are overwritten. A set that lacks a constant revokes it, an empty set revokes
        // both, and a null set throws NullPointerException.
        this.viewHistory = accessSet.contains(ToolAccess.VIEW_HISTORY);
        this.execute = accessSet.contains(ToolAccess.EXECUTE);
    }
}
