/*
 * Maps a database in one project's inventory, identified by its connection name and its
 * DatabaseName custom field. The named query loads all databases of one connection in a project.
 * Deletion is recorded in the Deleted custom field rather than by removing the row.
 */
package com.sydeto.inventory.model;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.persistence.custom.BaseCustomEntity;
import com.sydeto.persistence.custom.CustomFieldDiscriminator;
import com.sydeto.persistence.custom.CustomFieldValue;
import com.sydeto.persistence.custom.FetchAllObjectIdByProjectSql;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CollectionTable;
import javax.persistence.ConstraintMode;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.Where;

/**
 * A database found on a connection (DATABASE_SERVER holds the connection name). Its other data, e.g.
 * "DatabaseName" and "Deleted", are custom fields; a deleted database is only flagged.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "inv_database")
@CustomFieldDiscriminator("Database")
@FetchAllObjectIdByProjectSql("SELECT x_d.id FROM inv_database x_d WHERE x_d.project_id=:projectId")
@NamedQueries({
    // Takes projectId and connectionName and compares the name as the database compares strings.
    // It returns every database of that connection, including those flagged as deleted.
    @NamedQuery(name = Database.QUERY_FIND_BY_SERVER_PROJECT,
            query = "select d from Database d where d.project.id=:projectId and d.connectionName=:connectionName")
})
public class Database extends BaseCustomEntity {

    private static final long serialVersionUID = 1L;

    public static final String QUERY_FIND_BY_SERVER_PROJECT = "Database.findByServerProject";

    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "project_id")
    Project project;

    // The Java field is connectionName but the column is DATABASE_SERVER: JPQL uses the field name
    // and native SQL the column name.
    @Column(name = "DATABASE_SERVER", length = 255)
    String connectionName;

    // Custom fields sit in the shared table, tagged Database; there is no foreign key because rows
    // of other types live there too.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "CUSTOMFIELD_VALUE", joinColumns = @JoinColumn(name = "ENTITY_ID"),
            foreignKey = @javax.persistence.ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @MapKeyColumn(name = "FIELD_NAME")
    @Where(clause = "ENTITY_TYPE='Database'")
    Map<String, CustomFieldValue> map = new HashMap<>();

    @Override
    protected Map<String, CustomFieldValue> getMap() {
        return map;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public String getDatabaseName() {
        // Cast to String, so a value of another type stored under DatabaseName throws
        // ClassCastException.
        return (String) getCustomData("DatabaseName");
    }

    public boolean isDeleted() {
        // Only a value equal to Boolean.TRUE counts as deleted; null or the String "true" gives
        // false.
        return Boolean.TRUE.equals(getCustomData("Deleted"));
    }
}
