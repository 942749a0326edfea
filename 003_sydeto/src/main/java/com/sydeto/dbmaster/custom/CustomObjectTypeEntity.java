/*
 * Maps a project's custom object type to a row of custom_object_type, unique per project by object
 * name. It holds the tab title and the create, update, delete, hidden and system flags. When the
 * project row is deleted, the database deletes these rows too. The named queries list a project's
 * types sorted by name, fetch one by name, or pair each type with its key field flag. They do that
 * through a left join to CustomFieldConfig on its customObjectType reference.
 */
package com.sydeto.dbmaster.custom;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.persistence.BaseEntity;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * A user-defined object type of a project, shown on its own tab; its fields are custom fields
 * whose class is objectName. The flags tell which changes users may make to its objects.
 */
@Entity
@Table(name = "custom_object_type", uniqueConstraints = @UniqueConstraint(columnNames = {"project_id", "object_name"}))
@Access(AccessType.FIELD)
@NamedQueries({
    // findByProjectWithKey returns Object[] rows of (type, Boolean). The left join gives null when
    // the type has no key field, and a type with two key fields comes back twice.
    @NamedQuery(name = "CustomObjectTypeEntity.findByProject",
            query = "select t from CustomObjectTypeEntity t where t.project = :project order by t.objectName"),
    @NamedQuery(name = "CustomObjectTypeEntity.findByProjectName",
            query = "select t from CustomObjectTypeEntity t where t.project = :project and t.objectName = :name"),
    // Each type with whether it has a key field (null when it has none).
    @NamedQuery(name = "CustomObjectTypeEntity.findByProjectWithKey",
            query = "select t, c.key from CustomObjectTypeEntity t left join CustomFieldConfig c"
                    + " on c.customObjectType = t and c.key = true where t.project = :project order by t.objectName"),
})
public class CustomObjectTypeEntity extends BaseEntity {

    private static final long serialVersionUID = 5601584735262937436L;

    // Not optional, so the project has to be set before persist. The database cascade removes the
    // type along with its project.
    @ManyToOne(optional = false)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "project_id")
    Project project;

    @Column(name = "object_name", nullable = false, length = 255)
    String objectName;

    @Column(name = "tab_title", length = 255)
    String tabTitle;

    // Boolean permission flags read through isCreate, isUpdate and isDelete. Unset, they are
    // false, which grants nothing.
    @Column(name = "can_create")
    boolean create;

    @Column(name = "can_update")
    boolean update;

    @Column(name = "can_delete")
    boolean delete;

    @Column(name = "hidden")
    boolean hidden;

    // Has a getter but no setter in this class. With field access, JPA fills it straight from
    // is_system.
    @Column(name = "is_system")
    boolean system;

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getTabTitle() {
        return tabTitle;
    }

    public void setTabTitle(String tabTitle) {
        this.tabTitle = tabTitle;
    }

    public boolean isCreate() {
        return create;
    }

    public void setCreate(boolean create) {
        this.create = create;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isSystem() {
        return system;
    }
}
