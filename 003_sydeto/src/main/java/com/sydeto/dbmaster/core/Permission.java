/*
 * JPA entity that gives a user a role in a project, stored in table permission with a unique
 * constraint on the project and user pair. A row with a null user applies to every user, and
 * findByProjectUser returns such rows together with the user's own. The database deletes a
 * permission when its project or user is deleted, through the on-delete cascade.
 */
package com.sydeto.dbmaster.core;

import com.sydeto.persistence.BaseEntity;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * The role of a user in a project. A permission without a user applies to every user.
 */
@Entity
@Table(name = "permission", uniqueConstraints = @UniqueConstraint(columnNames = {"project_id", "user_id"}))
@Access(AccessType.FIELD)
@NamedQueries({
    // findByUser compares the user id, so rows without a user are not returned; findByProject
    // orders by id so listings keep a stable order.
    @NamedQuery(name = "Permission.findByUser", query = "select p from Permission p where p.user.id = :userId"),
    @NamedQuery(name = "Permission.findByProjectUser",
            query = "select p from Permission p where p.project = :project and (p.user is null or p.user = :user)"),
    @NamedQuery(name = "Permission.findCountByProject",
            query = "select count(p) from Permission p where p.project.id = :projectId"),
    @NamedQuery(name = "Permission.findByProject",
            query = "select p from Permission p where p.project.id = :projectId order by p.id"),
})
public class Permission extends BaseEntity {

    private static final long serialVersionUID = -1099405651916036375L;

    // Stored by constant name in a 32-character column, so renaming a constant breaks rows already
    // saved.
    public static enum Role {
        READONLY, CONTRIBUTOR, FULL_CONTROL
    }

    // Required; deleting the project removes the row at the database level.
    @ManyToOne(optional = false)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "project_id")
    Project project;

    // Optional; null means the permission applies to every user.
    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "user_id")
    User user;

    @Enumerated(EnumType.STRING)
    @Column(name = "role", nullable = false, length = 32)
    Role role;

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

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }
}
