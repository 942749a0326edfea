/*
 * Maps one row of inv_database_usage, which ties a Database to an Application; every other piece
 * of data lives as a custom field in the shared CUSTOMFIELD_VALUE table. getMap hands that map to
 * BaseCustomEntity. The named queries list or count usages by the application of an installation,
 * by database, or by project. Each list is ordered by id. The entity has no project field, so the
 * project id SQL reaches the project through inv_application.
 */
package com.sydeto.inventory.model;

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
 * The use of a database by an application; its roles etc. are custom fields.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "inv_database_usage")
@CustomFieldDiscriminator("DatabaseUsage")
@FetchAllObjectIdByProjectSql("SELECT x_u.id FROM inv_database_usage x_u INNER JOIN inv_application x_a ON x_u.application_id=x_a.id WHERE x_a.project_id=:projectId")
@NamedQueries({
    // The usages of the databases by the installation's application.
    @NamedQuery(name = DatabaseUsage.QUERY_FIND_BY_INSTALLATION,
            query = "select u from DatabaseUsage u, Installation i where i.id=:installation_id and u.application=i.application order by u.id"),
    @NamedQuery(name = DatabaseUsage.QUERY_FIND_COUNT_BY_INSTALLATION,
            query = "select count(u) from DatabaseUsage u, Installation i where i.id=:installation_id and u.application=i.application"),
    @NamedQuery(name = DatabaseUsage.QUERY_FIND_BY_DATABASE,
            query = "select u from DatabaseUsage u where u.database.id=:databaseId order by u.id"),
    @NamedQuery(name = DatabaseUsage.QUERY_FIND_COUNT_BY_DATABASE,
            query = "select count(u) from DatabaseUsage u where u.database.id=:databaseId"),
    @NamedQuery(name = DatabaseUsage.QUERY_FIND_BY_PROJECT,
            query = "select u from DatabaseUsage u where u.application.project.id=:projectId order by u.id")
})
public class DatabaseUsage extends BaseCustomEntity {

    private static final long serialVersionUID = 1L;

    // Callers pass these constants, not the literal strings, to the entity manager. The
    // installation and database lists each have a count query with the same where clause and no
    // order, so a page and its total agree. The project list has no count partner.
    public static final String QUERY_FIND_BY_INSTALLATION = "DBUsage.findByInstallation";
    public static final String QUERY_FIND_COUNT_BY_INSTALLATION = "DBUsage.findCountByInstallation";
    public static final String QUERY_FIND_BY_DATABASE = "DBUsage.findByDatabase";
    public static final String QUERY_FIND_COUNT_BY_DATABASE = "DBUsage.findCountByDatabase";
    public static final String QUERY_FIND_BY_PROJECT = "DBUsage.findByProject";

    // Required link. With OnDelete CASCADE, the generated foreign key deletes this usage in the
    // database when its database row is deleted, without loading the entity.
    @ManyToOne(optional = false)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "database_id")
    Database database;

    // Required application, removed the same way. The installation query finds usages only through
    // this link, so every installation of one application sees the same usages.
    @ManyToOne(optional = false)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "application_id")
    Application application;

    // Custom field values keyed by field name, loaded eagerly with the entity. All custom entities
    // share the table, so rows are picked by ENTITY_ID plus the ENTITY_TYPE filter, which matches
    // the discriminator text above. Without the filter, another entity type with the same id would
    // bring its fields in. No foreign key is generated because ENTITY_ID points into different
    // tables.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "CUSTOMFIELD_VALUE", joinColumns = @JoinColumn(name = "ENTITY_ID"),
            foreignKey = @javax.persistence.ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @MapKeyColumn(name = "FIELD_NAME")
    @Where(clause = "ENTITY_TYPE='DatabaseUsage'")
    Map<String, CustomFieldValue> map = new HashMap<>();

    @Override
    protected Map<String, CustomFieldValue> getMap() {
        return map;
    }

    public Database getDatabase() {
        return database;
    }

    public void setDatabase(Database database) {
        this.database = database;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }
}
