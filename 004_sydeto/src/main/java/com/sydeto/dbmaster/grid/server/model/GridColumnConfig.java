/*
 * JPA entity for one stored grid column in UI_GRID_COLUMN_CONFIG, mapped by field access. Its
 * user, project and custom field config links are lazy many-to-one references. Each foreign key is
 * declared ON DELETE CASCADE, so deleting the referenced row lets the database remove the column
 * rows without Hibernate loading them. The fields are package-private and have only accessors.
 * gridId, user and index have setters but no getters, so other classes of the package read them
 * directly.
 */
package com.sydeto.dbmaster.grid.server.model;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.custom.CustomFieldConfig;
import com.sydeto.persistence.BaseEntity;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * One stored column of a grid layout, per grid, user and project; a row with no user belongs to
 * the project's template layout. Custom field columns ("cf") link their field config.
 */
@Entity
@Table(name = "UI_GRID_COLUMN_CONFIG")
@Access(AccessType.FIELD)
public class GridColumnConfig extends BaseEntity {

    /**
     * Fixed serialization id, as the entity is Serializable through its base class.
     */
    private static final long serialVersionUID = 6906497311227101917L;

    /**
     * The only column declared not null, capped at 255 characters.
     */
    @Column(name = "gridId", nullable = false, length = 255)
    String gridId;

    /**
     * Loaded only on access. The ON DELETE CASCADE foreign key lets the database drop this row
     * when its user is deleted.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "user_id")
    User user;

    /**
     * Same lazy loading and cascading delete as user, keyed by project.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "project_id")
    Project project;

    /**
     * Capped at 32 characters, far shorter than the id columns.
     */
    @Column(name = "columnType", length = 32)
    String columnType;

    /**
     * Capped at 512 characters, as is columnDataId below.
     */
    @Column(name = "columnId", length = 512)
    String columnId;

    @Column(name = "columnDataId", length = 512)
    String columnDataId;

    /**
     * A primitive, so an unset width is stored as 0.
     */
    @Column(name = "width")
    int width;

    // Position in the grid; stored as indx since index is an SQL keyword.
    @Column(name = "indx")
    int index;

    /**
     * Set for custom field columns; deleting the field config deletes this row in the database.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "customfield_config_id")
    CustomFieldConfig customfieldConfig;

    public void setGridId(String gridId) {
        this.gridId = gridId;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public String getColumnType() {
        return columnType;
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public String getColumnDataId() {
        return columnDataId;
    }

    public void setColumnDataId(String columnDataId) {
        this.columnDataId = columnDataId;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * There is no matching getter; same-package code reads the field directly.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public CustomFieldConfig getCustomfieldConfig() {
        return customfieldConfig;
    }

    public void setCustomfieldConfig(CustomFieldConfig customfieldConfig) {
        this.customfieldConfig = customfieldConfig;
    }
}
